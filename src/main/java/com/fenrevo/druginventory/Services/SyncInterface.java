/*
 * Callback for handing a sync status string to its implementer.
 */
package com.fenrevo.druginventory.Services;

public interface SyncInterface {
    void updateSyncStatus(String status);
}
