package com.raltalor.mbservice;

import com.ixtatia.servicebmbs.android.R;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

//This link enum includes all links and their additional information which can be sent via push notification.
public enum Link {
    OK              ("ok", R.string.ok, ""),
    CANCEL          ("ca", R.string.cancel, ""),
    SERVICE_REQUEST ("sr", R.string.service_request, "retailerServiceBookingServiceBookingPanel_DE"),
    TEST_DRIVE      ("td", R.string.test_drive, "retailertestDriveTestDrivePanel"),
    /**
     * The panel is empty because App takes the address from "lu" or "ru" instead.
     */
    URL             ("ur", R.string.url, ""),
    NEWS			("ns", R.string.news, "newsNewsPanel");

    //This map will be created for a direct access to the link
    private static final Map<String,Link> lookup = new HashMap<String,Link>();

    // Push all link options in the look-up map
    static {
        for (Link l : EnumSet.allOf(Link.class)) {
            // The keys are the shortcuts sent as "ll" or "rl" in push JSON. get returns null for
            // an unknown shortcut.
            lookup.put(l.getShortcut(), l);
        }
    }

    public static Link get(String shortcut) {
        return lookup.get(shortcut);
    }

    private String shortcut;
    /**
     * This holds a string resource id.
     */
    private int label;
    private String panel;

    Link(String shortcut, int label, String panel) {
        this.shortcut = shortcut;
        this.label = label;
        this.panel = panel;
    }

    public String getShortcut() {
        return shortcut;
    }
    
    public int getLabel() {
        return label;
    }
    
    public String getPanel() {
        return panel;
    }
    
}
