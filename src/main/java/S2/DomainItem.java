package S2;

/** A domain of the list picker's domain mode: its name, the name shown, and whether it is the chosen one. */
public class DomainItem {
    public String domainName;
    public String displayName;
    public boolean selected;
}
