package com.draritia.garrinix;

import android.content.res.Resources;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import com.draritia.garrinix.recorder.RecorderController;

import java.util.ArrayList;
import java.util.List;

/**
 * The camcorder screen's options menu (menu_camera): its items, which the camera's abilities fill
 * in once a recorder is attached (setMenuList), and which are disabled while guarding.
 */
public abstract class Menu {
    public static Resources resources = App.getInstance().getResources();

    public final BaseCamcorderActivity activity;
    /** The camera-dependent items that setMenuList has shown. */
    public final List<MenuItem> visibleItems = new ArrayList<>();
    public MenuItem rotationItem;
    public MenuItem qualityItem;
    public MenuItem cameraItem;
    public MenuItem exposureItem;
    public MenuItem flashItem;
    public MenuItem stabilizationItem;
    public MenuItem focusItem;
    public MenuItem bitRateItem;
    public MenuItem frameRateItem;
    public MenuItem wbItem;
    public MenuItem sceneItem;
    public MenuItem encoderItem;
    public MenuItem audioItem;
    public MenuItem mapItem;

    public Menu(BaseCamcorderActivity activity) {
        this.activity = activity;
    }

    public static Menu create(BaseCamcorderActivity activity) {
        return new CameraMenu(activity);
    }

    public abstract boolean onMenuItemSelected(MenuItem menuItem);

    public abstract void setMenuList(RecorderController recorderController);

    /**
     * True once the options menu has been inflated.
     */
    public boolean isReady() {
        return qualityItem != null;
    }

    public void inflateOptions(android.view.Menu menu) {
        activity.getMenuInflater().inflate(R.menu.menu_camera, menu);
        rotationItem = menu.findItem(R.id.menuRotation);
        qualityItem = menu.findItem(R.id.menuQuality);
        cameraItem = menu.findItem(R.id.menuCamera);
        exposureItem = menu.findItem(R.id.menuExposure);
        flashItem = menu.findItem(R.id.menuFlash);
        stabilizationItem = menu.findItem(R.id.menuStabilization);
        focusItem = menu.findItem(R.id.menuFocus);
        bitRateItem = menu.findItem(R.id.menuBitRate);
        frameRateItem = menu.findItem(R.id.menuFrameRates);
        wbItem = menu.findItem(R.id.menuWB);
        sceneItem = menu.findItem(R.id.menuScene);
        encoderItem = menu.findItem(R.id.menuEncoder);
        audioItem = menu.findItem(R.id.menuAudio);
        mapItem = menu.findItem(R.id.menuMap);
        visibleItems.clear();
        setupMenuItems();
    }

    public boolean handleItem(MenuItem item) {
        return onMenuItemSelected(item);
    }

    /**
     * Fills the camera-dependent items from this recorder's camera.
     */
    public void attachRecorder(RecorderController recorderController) {
        setMenuList(recorderController);
    }

    /**
     * The map item shows when the screen has a map.
     */
    public void setupMenuItems() {
        if (mapItem != null) {
            mapItem.setVisible(activity.getMapFragment() != null);
        }
    }

    /**
     * While guarding the menu is closed and the camera settings cannot be changed.
     */
    public void setGuarding(boolean guarding) {
        if (guarding) {
            hideMenu();
        }
        for (MenuItem item : new MenuItem[]{rotationItem, qualityItem, cameraItem, exposureItem, flashItem,
                stabilizationItem, focusItem, bitRateItem, frameRateItem, wbItem, sceneItem, encoderItem, audioItem}) {
            if (item != null) {
                item.setEnabled(!guarding);
            }
        }
    }

    public void hideMenu() {
        activity.closeOptionsMenu();
    }

    public void openMenu() {
        activity.openOptionsMenu();
    }

    /**
     * Shows or hides the route map.
     */
    public void showMap() {
        if (activity.mapHolder != null) {
            activity.mapHolder.setVisibility(activity.mapHolder.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }
    }

    public void clearSubMenu(SubMenu subMenu) {
        subMenu.clear();
    }

    public MenuItem addItem(SubMenu subMenu, int groupId, int itemId, int order, String title, boolean checked) {
        MenuItem item = subMenu.add(groupId, itemId, order, title);
        setItemChecked(item, checked);
        return item;
    }

    /**
     * The camera id goes in the item's condensed title, where the menu handler reads it.
     */
    public MenuItem addCameraItem(SubMenu subMenu, int groupId, int itemId, int order, String title, String cameraId, boolean checked) {
        MenuItem item = addItem(subMenu, groupId, itemId, order, title, checked);
        item.setTitleCondensed(cameraId);
        return item;
    }

    public void setTitle(MenuItem item, String title) {
        if (item != null) {
            item.setTitle(title);
        }
    }

    public void setItemChecked(MenuItem item, boolean checked) {
        item.setCheckable(true);
        item.setChecked(checked);
    }
}
