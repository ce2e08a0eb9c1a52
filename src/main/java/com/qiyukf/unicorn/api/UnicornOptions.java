package com.qiyukf.unicorn.api;

import com.qiyukf.unicorn.api.event.SdkEvents;

public final class UnicornOptions {
    /** Picks files through the system document picker instead of the album picker. */
    public boolean isUseSAF;
    /** The host's event handlers; null leaves every event to the SDK. */
    public SdkEvents sdkEvents;
    /** Title bar look of the SDK's screens. */
    public UICustomization uiCustomization = new UICustomization();
    /** Where upload fields send their files: an HTTP endpoint that answers with the file's URL. */
    public String uploadUrl;
}
