/*
 * Gives screens one table of layout view ids, named the way the screens look them up. Each
 * constant is copied from R.id, so a view id renamed in a layout must be renamed here too. Most
 * names match their R.id names; three differ.
 */
package com.draritia.garrinix;

/** View ids that the screens look up, by the names of their layouts' ids. */
public final class ControllerIds {
    public static final int action_bar_container = R.id.action_bar_container;
    public static final int appBar = R.id.appBar;
    public static final int button_next = R.id.button_next;
    public static final int button_previous = R.id.button_previous;
    public static final int compassView = R.id.compassView;
    public static final int currentTime = R.id.currentTime;
    public static final int distanceText = R.id.distanceText;
    public static final int drawerLayout = R.id.drawerLayout;
    public static final int endTime = R.id.endTime;
    public static final int fab = R.id.fab;
    public static final int ffwdButton = R.id.ffwdButton;
    public static final int googleButton = R.id.googleButton;
    public static final int guestButton = R.id.guestButton;
    public static final int listHeader = R.id.listHeader;
    public static final int loginLayout = R.id.loginLayout;
    public static final int nextButton = R.id.nextButton;
    public static final int noticeBadge = R.id.noticeBadge;
    public static final int noticeList = R.id.noticeList;
    public static final int pauseButton = R.id.pauseButton;
    public static final int prevButton = R.id.prevButton;
    public static final int progressBar = R.id.progressBar;
    public static final int progressLayout = R.id.progressLayout;
    public static final int progressText = R.id.progressText;
    /**
     * The screen-side name differs from the layout's: screens ask for recordButton, the layout
     * declares buttonRecord.
     */
    public static final int recordButton = R.id.buttonRecord;
    public static final int recycler = R.id.recycler;
    public static final int rewButton = R.id.rewButton;
    /**
     * Screens see this view as secondaryButton, while the layout names it buttonCollision; both
     * names refer to one view.
     */
    public static final int secondaryButton = R.id.buttonCollision;
    public static final int speedBar = R.id.speedBar;
    /**
     * The name is reversed between sides: textSpeed in the layout, speedText here.
     */
    public static final int speedText = R.id.textSpeed;
    public static final int speedUnitText = R.id.speedUnitText;
    public static final int swipeRefresh = R.id.swipeRefresh;
    public static final int toolbar = R.id.toolbar;
    public static final int view_pager = R.id.view_pager;

    /**
     * The private constructor keeps the class a holder of constants with no instances.
     */
    private ControllerIds() {
    }
}
