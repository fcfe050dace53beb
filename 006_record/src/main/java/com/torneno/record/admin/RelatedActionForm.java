/*
 * Struts form bean for one related action of a record type. loadFromRelatedAction copies the
 * action's id and its context expression into the form, with the expression passed through
 * RecordTypeForm.safeRetrieveExpression. The package-private getRelatedAction finds an action in a
 * record type's list by id, for the admin actions that edit or remove it. loadFromRelatedAction
 * does not fill targetId and targetName; they are held only through their getters and setters.
 */
package com.torneno.record.admin;

import com.torneno.common.struts.BaseActionForm;
import com.torneno.record.domain.RecordType;
import com.torneno.record.domain.RelatedActionCfg;

public class RelatedActionForm extends BaseActionForm {

    private static final long serialVersionUID = 1L;

    private long recordTypeId;
    private long relatedActionId;
    private long targetId;
    private String targetName;
    private String contextExpression;

    void loadFromRelatedAction(RelatedActionCfg relatedAction) {
        this.relatedActionId = relatedAction.getId();
        this.contextExpression = RecordTypeForm.safeRetrieveExpression(relatedAction.getContextExpr());
    }

    /**
     * Compares each action's Long id with the primitive argument through equals and returns the
     * first match, or null when there is none. DeleteRelatedAction uses the result as the entry to
     * remove.
     */
    static RelatedActionCfg getRelatedAction(RecordType recordType, long relatedActionId) {
        for (RelatedActionCfg relatedAction : recordType.getRelatedActionCfgs()) {
            if (relatedAction.getId().equals(relatedActionId)) {
                return relatedAction;
            }
        }
        return null;
    }

    public long getRecordTypeId() {
        return recordTypeId;
    }

    public void setRecordTypeId(long recordTypeId) {
        this.recordTypeId = recordTypeId;
    }

    public long getRelatedActionId() {
        return relatedActionId;
    }

    public void setRelatedActionId(long relatedActionId) {
        this.relatedActionId = relatedActionId;
    }

    public long getTargetId() {
        return targetId;
    }

    public void setTargetId(long targetId) {
        this.targetId = targetId;
    }

    public String getTargetName() {
        return targetName;
    }

    public void setTargetName(String targetName) {
        this.targetName = targetName;
    }

    public String getContextExpression() {
        return contextExpression;
    }

    public void setContextExpression(String contextExpression) {
        this.contextExpression = contextExpression;
    }

}
