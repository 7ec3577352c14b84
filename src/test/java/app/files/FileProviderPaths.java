package app.files;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * FileProvider keeps the folders it serves in a static cache, and Robolectric gives each test new
 * folders: a test that shares a file forgets the earlier test's folders first.
 */
public class FileProviderPaths {
    public static void reset() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }
}
