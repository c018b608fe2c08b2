/*
 * Keeps an ordered list of alert ids without duplicates, so each alert is recorded once until the
 * list is cleared.
 */
package com.dorrovio.porokello.service.alertEngine;

import java.util.ArrayList;
import java.util.List;

public class AlertHistory {
    List<Integer> alert_ids = new ArrayList<Integer>();
    Boolean start = true;

    public void addAlert(int id) {
        if (checkUniqueness(id)) {
            alert_ids.add(id);
        }
    }

    /**
     * Scans the whole list, so the cost grows with its size. Integer.equals with the autoboxed id
     * compares values, not references.
     */
    public boolean checkUniqueness(int id) {
        if (!alert_ids.isEmpty()) {
            for (Integer alert_id : this.alert_ids) {
                if (alert_id.equals(id)) {
                    return false;
                }
            }
        }
        return true;
    }
    /**
     * Returns the live list rather than a copy, so callers see later additions and clears.
     */
    public List<Integer> getHitAlertIds() {
        return alert_ids;
    }

    public void clearHitAlerts() {
        alert_ids.clear();
    }
}
