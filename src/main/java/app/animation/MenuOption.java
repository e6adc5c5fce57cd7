package app.animation;

import java.util.ArrayList;

import ru.talvovan.app_288000042592.BaseActivity;

/**
 * An entry of an options submenu: its id, its tick icon (null for none), its own children and
 * whether it is available; the three flags after the id place it in its chain, as for
 * BaseActivity.buildOption, and a plain menu draws none of them.
 */
public class MenuOption extends BaseActivity.MenuConfig {
    public MenuOption(int id, boolean visible, boolean selectable, boolean blocked, String icon,
                      ArrayList<BaseActivity.MenuConfig> children, boolean grouped, boolean available) {
        super(id, visible, icon, children, available);
    }
}
