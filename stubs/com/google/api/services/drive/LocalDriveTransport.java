package com.google.api.services.drive;

import android.content.Context;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.LowLevelHttpRequest;
import com.google.api.client.http.LowLevelHttpResponse;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the Google Drive service (a server this build cannot reach): the real Drive client
 * is built on this transport, which answers its requests from a local folder, one folder per
 * account and space (app_drive/account/space), each file kept as its bytes and its metadata.
 * It serves the calls the backup makes: files.list with q, orderBy, pageSize and pageToken,
 * resumable create and update uploads, delete, and get with alt=media in ranges, so that the
 * client's download reports its progress.
 */
public class LocalDriveTransport extends HttpTransport {
    private static final JsonFactory JSON = GsonFactory.getDefaultInstance();
    private static final Map<String, Upload> uploads = new HashMap<>();
    private static int created;
    private final java.io.File root;

    private static class Upload {
        String fileId;
        File metadata;
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    }

    public LocalDriveTransport(Context context, String accountName) {
        root = new java.io.File(context.getDir("drive", Context.MODE_PRIVATE), accountName);
    }

    @Override
    public boolean supportsMethod(String method) {
        return true;
    }

    @Override
    protected LowLevelHttpRequest buildRequest(final String method, final String url) {
        return new LowLevelHttpRequest() {
            final Map<String, String> headers = new HashMap<>();

            @Override
            public void addHeader(String name, String value) {
                headers.put(name.toLowerCase(), value);
            }

            @Override
            public LowLevelHttpResponse execute() throws IOException {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                if (getStreamingContent() != null)
                    getStreamingContent().writeTo(body);
                InputStream in = new ByteArrayInputStream(body.toByteArray());
                if ("gzip".equals(getContentEncoding()))
                    in = new GZIPInputStream(in);
                synchronized (uploads) {
                    return serve(method, new GenericUrl(url), headers, readAll(in));
                }
            }
        };
    }

    private LowLevelHttpResponse serve(String method, GenericUrl url, Map<String, String> headers, byte[] body) throws IOException {
        List<String> path = url.getPathParts();
        String last = path.get(path.size() - 1);
        String id = "files".equals(last) ? null : last;
        String uploadId = (String) url.getFirst("upload_id");
        if (uploadId != null)
            return receive(uploads.get(uploadId), headers, body);
        java.io.File data = id == null ? null : find(id);
        // Not found is the only error status this transport answers; Drive's permission, quota or
        // rate errors never occur here.
        if (id != null && data == null)
            return new Response(404, "{\"error\":{\"code\":404,\"message\":\"File not found: " + id
                    + "\",\"errors\":[{\"reason\":\"notFound\",\"message\":\"File not found: " + id + "\"}]}}");
        if (path.contains("upload")) { // a resumable upload starts: the metadata comes first
            Upload upload = new Upload();
            upload.fileId = id;
            upload.metadata = body.length == 0 ? new File() : JSON.fromString(new String(body, StandardCharsets.UTF_8), File.class);
            uploadId = Long.toString(System.nanoTime(), 36);
            uploads.put(uploadId, upload);
            url.put("upload_id", uploadId);
            return new Response(200, null).header("Location", url.build());
        }
        // The fields parameter is ignored, so every listed file carries all its kept metadata,
        // whereas Drive returns only the fields asked for.
        if (id == null)
            return new Response(200, JSON.toString(list(url)));
        if ("DELETE".equals(method)) {
            new java.io.File(data.getPath() + ".json").delete();
            data.delete();
            return new Response(204, null);
        }
        if (!"media".equals(url.getFirst("alt")))
            return new Response(200, JSON.toString(metadata(data)));
        // a range of the bytes, as the client's downloader asks for them chunk by chunk
        byte[] bytes = Files.readAllBytes(data.toPath());
        // Unlike Drive, which answers a request without a Range header with 200 and the whole
        // file, this always answers 206 with a Content-Range.
        long start = 0, end = bytes.length - 1;
        Matcher range = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(String.valueOf(headers.get("range")));
        if (range.matches()) {
            start = Long.parseLong(range.group(1));
            if (!range.group(2).isEmpty())
                end = Math.min(end, Long.parseLong(range.group(2)));
        }
        byte[] part = new byte[(int) Math.max(0, end - start + 1)];
        System.arraycopy(bytes, (int) start, part, 0, part.length);
        return new Response(206, part).header("Content-Range", "bytes " + start + "-" + end + "/" + bytes.length);
    }

    /** One chunk of a resumable upload; the last one writes the file. */
    private LowLevelHttpResponse receive(Upload upload, Map<String, String> headers, byte[] body) throws IOException {
        upload.bytes.write(body);
        String contentRange = headers.get("content-range");
        String total = contentRange == null ? "*" : contentRange.substring(contentRange.indexOf('/') + 1);
        if (!"*".equals(total) && upload.bytes.size() < Long.parseLong(total))
            return new Response(308, null).header("Range", "bytes=0-" + (upload.bytes.size() - 1));
        uploads.values().remove(upload);
        File file = upload.metadata;
        java.io.File data;
        if (upload.fileId == null) { // create: a new id in the space of its parent
            String space = file.getParents() != null && file.getParents().contains("appDataFolder") ? "appDataFolder" : "drive";
            // Ids are the current time in base 36 plus a four-digit counter, not Drive's opaque
            // random ids; two creates in the same millisecond differ only by the counter.
            file.setId(Long.toString(System.currentTimeMillis(), 36) + String.format("%04d", ++created % 10000));
            java.io.File folder = new java.io.File(root, space);
            folder.mkdirs();
            data = new java.io.File(folder, file.getId());
        } else { // update: the given metadata over the kept one
            data = find(upload.fileId);
            File kept = metadata(data);
            kept.setModifiedTime(null);
            if (file.getAppProperties() != null) {
                Map<String, String> properties = kept.getAppProperties() == null ? new HashMap<String, String>() : kept.getAppProperties();
                properties.putAll(file.getAppProperties());
                file.setAppProperties(properties);
            }
            for (Map.Entry<String, Object> entry : file.entrySet())
                kept.set(entry.getKey(), entry.getValue());
            file = kept;
        }
        if (file.getModifiedTime() == null)
            file.setModifiedTime(new DateTime(System.currentTimeMillis()));
        file.setSize((long) upload.bytes.size());
        if (file.getMimeType() == null)
            file.setMimeType(headers.get("content-type"));
        try (FileOutputStream out = new FileOutputStream(data)) {
            upload.bytes.writeTo(out);
        }
        writeMetadata(data, file);
        return new Response(200, JSON.toString(file));
    }

    private FileList list(GenericUrl url) throws IOException {
        String spaces = url.getFirst("spaces") == null ? "drive" : (String) url.getFirst("spaces");
        String q = (String) url.getFirst("q");
        List<File> files = new ArrayList<>();
        for (String space : spaces.split(",")) {
            java.io.File[] all = new java.io.File(root, space.trim()).listFiles();
            for (int i = 0; all != null && i < all.length; i++) {
                if (all[i].getName().endsWith(".json"))
                    continue;
                File file = metadata(all[i]);
                if (q == null || new Query(q).matches(file))
                    files.add(file);
            }
        }
        if (url.getFirst("orderBy") != null)
            Collections.sort(files, order((String) url.getFirst("orderBy")));
        // The page token is the plain offset into the sorted list; for example, with pageSize 10
        // the second page's token is 10. Drive's tokens are opaque strings.
        int from = url.getFirst("pageToken") == null ? 0 : Integer.parseInt((String) url.getFirst("pageToken"));
        int size = url.getFirst("pageSize") == null ? 100 : Integer.parseInt(url.getFirst("pageSize").toString());
        FileList result = new FileList().setFiles(new ArrayList<>(files.subList(Math.min(from, files.size()), Math.min(from + size, files.size()))));
        if (from + size < files.size())
            result.setNextPageToken(String.valueOf(from + size));
        return result;
    }

    /** orderBy: keys separated by commas (folder, name, modifiedTime), each may end in desc. */
    private static Comparator<File> order(String orderBy) {
        // Any key other than folder or name sorts by modifiedTime and then by id, so a key such as
        // createdTime is not honoured the way Drive would honour it.
        Comparator<File> order = null;
        for (String key : orderBy.split(",")) {
            String[] words = key.trim().split("\\s+");
            Comparator<File> one;
            if ("folder".equals(words[0]))
                one = Comparator.comparing(f -> !"application/vnd.google-apps.folder".equals(f.getMimeType()));
            else if ("name".equals(words[0]))
                one = Comparator.comparing(f -> String.valueOf(f.getName()).toLowerCase());
            else
                one = Comparator.comparing((File f) -> f.getModifiedTime().getValue()).thenComparing(File::getId);
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1]))
                one = one.reversed();
            order = order == null ? one : order.thenComparing(one);
        }
        return order;
    }

    private java.io.File find(String id) {
        java.io.File[] spaces = root.listFiles();
        for (int i = 0; spaces != null && i < spaces.length; i++)
            if (new java.io.File(spaces[i], id + ".json").exists())
                return new java.io.File(spaces[i], id);
        return null;
    }

    private static File metadata(java.io.File data) throws IOException {
        return JSON.fromString(new String(Files.readAllBytes(new java.io.File(data.getPath() + ".json").toPath()), StandardCharsets.UTF_8), File.class);
    }

    private static void writeMetadata(java.io.File data, File file) throws IOException {
        Files.write(new java.io.File(data.getPath() + ".json").toPath(), JSON.toString(file).getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /**
     * A Drive search query: terms joined by and / or / not and brackets; a term is
     * "field op 'value'" (name, mimeType, description, modifiedTime, trashed), "'id' in parents"
     * or "appProperties has { key='k' and value='v' }". Words are read in any case.
     */
    private static class Query {
        private final List<String> tokens = new ArrayList<>();
        private int next;
        private File file;

        Query(String q) {
            Matcher m = Pattern.compile("'(?:[^'\\\\]|\\\\.)*'|[(){}]|[<>!]=|[=<>]|[\\w.-]+").matcher(q);
            while (m.find())
                tokens.add(m.group());
        }

        boolean matches(File file) {
            this.file = file;
            next = 0;
            return or();
        }

        private boolean or() {
            boolean value = and();
            while (accept("or"))
                value |= and();
            return value;
        }

        private boolean and() {
            boolean value = not();
            while (accept("and"))
                value &= not();
            return value;
        }

        private boolean not() {
            if (accept("not"))
                return !not();
            if (accept("(")) {
                boolean value = or();
                accept(")");
                return value;
            }
            String first = tokens.get(next++);
            if (first.startsWith("'")) { // 'id' in parents
                next += 2;
                return file.getParents() != null ? file.getParents().contains(text(first)) : "root".equals(text(first));
            }
            if (first.equalsIgnoreCase("appProperties")) { // appProperties has { key='k' and value='v' }
                next += 4;
                String key = text(tokens.get(next++));
                next += 3;
                String value = text(tokens.get(next++));
                next++;
                return file.getAppProperties() != null && value.equals(file.getAppProperties().get(key));
            }
            String op = tokens.get(next++);
            String value = tokens.get(next++);
            Object field = file.get(first);
            // No trash exists here, so a file without a trashed field counts as not trashed.
            if (field == null && first.equals("trashed"))
                field = Boolean.FALSE;
            // A DateTime field is compared by time. Every other field is compared as text, so
            // numbers such as size compare by their digits, unlike in Drive.
            int compare;
            if (field instanceof DateTime)
                compare = Long.compare(((DateTime) field).getValue(), DateTime.parseRfc3339(text(value)).getValue());
            else
                compare = String.valueOf(field).compareTo(value.startsWith("'") ? text(value) : value);
            switch (op) {
                case "=": return compare == 0;
                case "!=": return compare != 0;
                case "<": return compare < 0;
                case "<=": return compare <= 0;
                case ">": return compare > 0;
                case ">=": return compare >= 0;
                // Every operator not listed above, not only contains, falls back to this substring
                // test.
                default: return String.valueOf(field).contains(text(value)); // contains
            }
        }

        private boolean accept(String word) {
            if (next < tokens.size() && tokens.get(next).equalsIgnoreCase(word)) {
                next++;
                return true;
            }
            return false;
        }

        private static String text(String quoted) {
            return quoted.substring(1, quoted.length() - 1).replaceAll("\\\\(.)", "$1");
        }
    }

    private static class Response extends LowLevelHttpResponse {
        private final int status;
        private final byte[] body;
        private final List<String[]> headers = new ArrayList<>();

        Response(int status, Object body) {
            this.status = status;
            this.body = body == null ? new byte[0] : body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8);
            if (body instanceof String)
                headers.add(new String[]{"Content-Type", "application/json; charset=UTF-8"});
        }

        Response header(String name, String value) {
            headers.add(new String[]{name, value});
            return this;
        }

        @Override public InputStream getContent() { return new ByteArrayInputStream(body); }
        @Override public String getContentEncoding() { return null; }
        @Override public long getContentLength() { return body.length; }
        @Override public String getContentType() { return body.length > 0 && headers.size() > 0 && headers.get(0)[0].equals("Content-Type") ? headers.get(0)[1] : null; }
        @Override public String getStatusLine() { return "HTTP/1.1 " + status; }
        @Override public int getStatusCode() { return status; }
        @Override public String getReasonPhrase() { return null; }
        @Override public int getHeaderCount() { return headers.size(); }
        @Override public String getHeaderName(int index) { return headers.get(index)[0]; }
        @Override public String getHeaderValue(int index) { return headers.get(index)[1]; }
    }
}
