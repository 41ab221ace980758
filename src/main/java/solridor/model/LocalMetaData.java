package solridor.model;

/**
 * The login remembered on this machine: user (key), password (blocker) and whether to remember them.
 */
public class LocalMetaData {

    private String key;
    private String blocker;
    private boolean checked;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getBlocker() {
        return blocker;
    }

    public void setBlocker(String blocker) {
        this.blocker = blocker;
    }

    public boolean getChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
