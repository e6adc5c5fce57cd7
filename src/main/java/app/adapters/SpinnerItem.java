package app.adapters;

/**
 * An entry of a filter spinner: a title with an icon (a drawable spec), and details such as
 * counts shown beside the title. A blinking icon shakes like an alarm.
 */
public class SpinnerItem {
    public String title;
    public String icon;
    public boolean iconBlinking;
    public String dropDownIcon;
    public boolean dropDownIconBlinking;
    public String details;
    public boolean highlighted;

    public SpinnerItem(String title, String icon, boolean iconBlinking, String dropDownIcon, boolean dropDownIconBlinking) {
        this.title = title;
        this.icon = icon;
        this.iconBlinking = iconBlinking;
        this.dropDownIcon = dropDownIcon;
        this.dropDownIconBlinking = dropDownIconBlinking;
    }
}
