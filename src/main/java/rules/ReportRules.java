package rules;

import com.service.common.DateTimeHelper.CalendarDate;

/**
 * The reporting rules that changed with the month 2023/9 (months count from 0): from then on the
 * report holds hours and Bible studies only.
 */
public class ReportRules {

    public static boolean isHoursOnly(int year, int month) {
        return year > 2023 || (year == 2023 && month >= 9);
    }

    /**
     * The school year of the month: 0 wholly under the old rules, 1 the year of the change, 2 wholly
     * under the new rules. A school year starts in month 8.
     */
    public static int getPeriodType(int year, int month) {
        int schoolYear = month >= 8 ? year : year - 1;
        return schoolYear < 2023 ? 0 : schoolYear == 2023 ? 1 : 2;
    }

    public static boolean isNoCreditPeriod(int periodType) {
        return periodType == 2;
    }

    /**
     * The hours a year of the pioneer kind asks for (kind 2, regular pioneer: 600); 0 for the other
     * kinds.
     */
    public static int getMonthHours(CalendarDate date, int kind, boolean yearly) {
        return kind == 2 ? 600 : 0;
    }
}
