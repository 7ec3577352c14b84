package com.service.reports;

import android.database.MatrixCursor;

import java.util.List;

/**
 * The monthly rows of the report list as a cursor. ReportFragment reads the Year and the columns
 * from Month on by position (PioneerReport at 10, Notes at 11), so the order of the columns is fixed.
 */
public class ReportCursor extends MatrixCursor {
    private static final String[] COLUMNS = {"_id", "Year", "Month", "Miles", "Placements", "Video", "ReturnVisits",
            "BibleStudies", "Hours", "Minutes", "PioneerReport", "Notes", "NotesPredication", "NotesCredits", "NotesOthers"};

    public ReportCursor(List<ReportDatabase.MonthlyReport> reports) {
        super(COLUMNS, reports.size());
        for (ReportDatabase.MonthlyReport r : reports) {
            addRow(new Object[]{r.recordId, r.year, r.month, r.miles, r.placements, r.videos, r.returnVisits,
                    r.bibleStudies, r.hours, r.minutes, r.pioneerReport, r.notes, r.notesPredication, r.notesCredits, r.notesOthers});
        }
    }
}
