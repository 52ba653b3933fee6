/*
 * Holds a trigger's conditions as one list, stored and returned as the same reference with no
 * checks or copies.
 */
package com.dorberio.knowhow.sdk.api;

import java.util.List;

class Trigger {
    private List<TriggerCondition> conditions;

    public List<TriggerCondition> getConditions() {
        return conditions;
    }

    public void setConditions(List<TriggerCondition> conditions) {
        this.conditions = conditions;
    }
}
