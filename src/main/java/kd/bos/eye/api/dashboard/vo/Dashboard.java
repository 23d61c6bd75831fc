/*
 * Plain bean that CosmiceyeDashboardHelper fills from JSON and copies field by field into the
 * columns of t_monitor_dashboard.
 */
package kd.bos.eye.api.dashboard.vo;

/**
 * A row of t_monitor_dashboard, as scripts/dashboard.json lists them.
 */
public class Dashboard {
    /**
     * Becomes the row key fid; the seeding looks a row up by it to choose between insert and
     * update.
     */
    private String id;
    private String title;
    private String bgImg;
    /**
     * Primitive, so a JSON entry without home reads as false.
     */
    private boolean home;
    private String layout;
    /**
     * layout and widgets are held as strings and are written unchanged into flayout and fwidgets.
     */
    private String widgets;
    private String remark;
    /**
     * Written to the fstyle column, whose name differs from this field's.
     */
    private String dashboardStyle;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBgImg() {
        return bgImg;
    }

    public void setBgImg(String bgImg) {
        this.bgImg = bgImg;
    }

    public boolean isHome() {
        return home;
    }

    public void setHome(boolean home) {
        this.home = home;
    }

    public String getLayout() {
        return layout;
    }

    public void setLayout(String layout) {
        this.layout = layout;
    }

    public String getWidgets() {
        return widgets;
    }

    public void setWidgets(String widgets) {
        this.widgets = widgets;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getDashboardStyle() {
        return dashboardStyle;
    }

    public void setDashboardStyle(String dashboardStyle) {
        this.dashboardStyle = dashboardStyle;
    }
}
