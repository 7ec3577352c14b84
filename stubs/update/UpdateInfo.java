package update;

/** Stand-in for Google Play's update answer (see UpdateManager): no update available. */
public class UpdateInfo {
    /** 1: no update available. */
    public int getUpdateAvailability() {
        return 1;
    }

    public Integer getStalenessDays() {
        return null;
    }

    public int getAvailableVersionCode() {
        return 0;
    }

    /** 0: nothing being installed. */
    public int getInstallStatus() {
        return 0;
    }

    public boolean isUpdateTypeAllowed(int updateType) {
        return false;
    }
}
