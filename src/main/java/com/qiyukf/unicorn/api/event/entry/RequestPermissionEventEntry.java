package com.qiyukf.unicorn.api.event.entry;

import java.util.List;

/**
 * A permission request shown to the host's handler: the scene (0: picking media) and the
 * permissions asked for.
 */
public final class RequestPermissionEventEntry {
    private int scenesType;
    private List<String> permissionList;

    public int getScenesType() {
        return scenesType;
    }

    public void setScenesType(int scenesType) {
        this.scenesType = scenesType;
    }

    public List<String> getPermissionList() {
        return permissionList;
    }

    public void setPermissionList(List<String> permissionList) {
        this.permissionList = permissionList;
    }
}
