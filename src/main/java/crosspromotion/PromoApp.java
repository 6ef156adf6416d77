/*
 * Plain holder for one promoted app with getters and setters only; PromoAdapter reads type to
 * filter by device, identifier for caching, loading and launching, and name, description and
 * iconUrl to fill a row.
 */
package crosspromotion;

/** One promoted app: type 0 for phones, 1 for tablets; identifier is its package name. */
public class PromoApp {
    /**
     * 0 shows on phones and 1 on tablets; any other value is filtered out on both.
     */
    private int type;
    private String appId, identifier, name, iconUrl, description;

    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public String getIdentifier() { return identifier; }
    public void setIdentifier(String identifier) { this.identifier = identifier; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getIconUrl() { return iconUrl; }
    public void setIconUrl(String iconUrl) { this.iconUrl = iconUrl; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
}
