// Stand-in for Google Maps' UI settings: two on/off display options that the stand-in map
// only keeps, since it draws no controls.
package com.google.android.gms.maps;

public class UiSettings {
    public boolean aEnabled;
    public boolean bEnabled;

    UiSettings() {
    }

    public void a(boolean enabled) {
        aEnabled = enabled;
    }

    public void b(boolean enabled) {
        bEnabled = enabled;
    }
}
