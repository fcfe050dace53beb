/*
 * Struts form bean that carries a facet's editable settings between the admin pages and the
 * FieldCfg they describe. loadFromFacet copies a facet's id, name, order index, label expression
 * and source reference into the form for editing. The static getFacet finds a facet inside a
 * record type by id, so actions can edit it in place. recordTypeId and facetId travel with the
 * edited values, so a submitted form can locate its facet again. loadFromFacet and getFacet never
 * read the initial option fields.
 */
package com.torneno.record.admin;

import com.torneno.common.struts.BaseActionForm;
import com.torneno.record.domain.FieldCfg;
import com.torneno.record.domain.RecordType;

public class FacetForm extends BaseActionForm {

    private static final long serialVersionUID = 1L;

    private long recordTypeId;
    private long facetId;
    private String name;
    private int orderIndex;
    private String labelExpr;
    private String recordField;
    private String initialOptionLabelExpr;
    private String initialOperator;
    private String initialValue1;
    private String initialValue2;

    /**
     * Only five fields are filled here; recordTypeId keeps its posted value and the initial option
     * fields are left unchanged. The label expression is read through
     * RecordTypeForm.safeRetrieveExpression, and UpdateFacet.updateFacet applies
     * safeStoreExpression when it writes the expression back.
     */
    void loadFromFacet(FieldCfg facet) {
        this.facetId = facet.getId();
        this.name = facet.getName();
        this.orderIndex = facet.getFacetOrderIndex();
        this.labelExpr = RecordTypeForm.safeRetrieveExpression(facet.getFacetLabelExpr());
        this.recordField = facet.getSourceRef();
    }

    /**
     * Linear scan over every field config of the record type. Each Long id is compared with the
     * primitive facetId through equals, which autoboxes the argument. The first match is returned,
     * and null is returned when nothing matches.
     */
    public static FieldCfg getFacet(RecordType recordType, long facetId) {
        for (FieldCfg facet : recordType.getFieldCfgs()) {
            if (facet.getId().equals(facetId)) {
                return facet;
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

    public long getFacetId() {
        return facetId;
    }

    public void setFacetId(long facetId) {
        this.facetId = facetId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getOrderIndex() {
        return orderIndex;
    }

    public void setOrderIndex(int orderIndex) {
        this.orderIndex = orderIndex;
    }

    public String getLabelExpr() {
        return labelExpr;
    }

    public void setLabelExpr(String labelExpr) {
        this.labelExpr = labelExpr;
    }

    public String getRecordField() {
        return recordField;
    }

    public void setRecordField(String recordField) {
        this.recordField = recordField;
    }

    public String getInitialOptionLabelExpr() {
        return initialOptionLabelExpr;
    }

    public void setInitialOptionLabelExpr(String initialOptionLabelExpr) {
        this.initialOptionLabelExpr = initialOptionLabelExpr;
    }

    public String getInitialOperator() {
        return initialOperator;
    }

    public void setInitialOperator(String initialOperator) {
        this.initialOperator = initialOperator;
    }

    public String getInitialValue1() {
        return initialValue1;
    }

    public void setInitialValue1(String initialValue1) {
        this.initialValue1 = initialValue1;
    }

    public String getInitialValue2() {
        return initialValue2;
    }

    public void setInitialValue2(String initialValue2) {
        this.initialValue2 = initialValue2;
    }

}
