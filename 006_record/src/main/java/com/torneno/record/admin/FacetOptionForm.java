/*
 * Struts form bean for a single facet option: an operator symbol, up to two value expressions and
 * a label expression. loadFromFacetOption fills the form from a FacetOptionCfg, and
 * updateFacetOption writes the form back onto one, so the two must agree on which fields each
 * operator uses. getFacetOption() builds a new config through updateFacetOption. The static
 * getFacetOption finds an existing option on a facet by id.
 */
package com.torneno.record.admin;

import com.torneno.common.struts.BaseActionForm;
import com.torneno.record.domain.FacetOptionCfg;
import com.torneno.record.domain.FieldCfg;

import java.util.ArrayList;
import java.util.List;

public class FacetOptionForm extends BaseActionForm {

    private static final long serialVersionUID = 1L;

    private long recordTypeId;
    private long facetId;
    private long facetOptionId;
    private String optionLabelExpr;
    private String operator;
    private String value1;
    private String value2;

    //When you make changes to this method, update the logic in updateFacetOption() to match
    public void loadFromFacetOption(FacetOptionCfg facetOption) {
        this.facetOptionId = facetOption.getId();
        this.optionLabelExpr = RecordTypeForm.safeRetrieveExpression(facetOption.getLabelExpr());
        this.operator = facetOption.getFacetOperator().getSymbol();
        // For BETWEEN, the lower and upper limit expressions fill value1 and value2. For IN and
        // NOT_IN, only the first entry of the values list goes into value1, and value2 is set to
        // an empty string. Any other operator leaves value1 and value2 as they were.
        switch (facetOption.getFacetOperator()) {
            case BETWEEN:
                this.value1 = RecordTypeForm.safeRetrieveExpression(facetOption.getLowerLimitExpr());
                this.value2 = RecordTypeForm.safeRetrieveExpression(facetOption.getUpperLimitExpr());
                break;
            case IN:
            case NOT_IN:
                this.value1 = RecordTypeForm.safeRetrieveExpression(facetOption.getValues().get(0));
                this.value2 = "";
                break;
            default:
        }
    }

    /**
     * Builds a fresh FacetOptionCfg from the form's contents; this method does not set the new
     * config's id.
     */
    public FacetOptionCfg getFacetOption() {
        FacetOptionCfg facetOption = new FacetOptionCfg();
        return updateFacetOption(facetOption);
    }

    /**
     * Returns the first option on the facet whose id equals facetOptionId, or null if none does.
     */
    public static FacetOptionCfg getFacetOption(FieldCfg facet, long facetOptionId) {
        for (FacetOptionCfg facetOption : facet.getFacetOptions()) {
            if (facetOption.getId().equals(facetOptionId)) {
                return facetOption;
            }
        }
        return null;
    }

    //When you make changes to this method, update the logic in loadFromFacetOption() to match
    public FacetOptionCfg updateFacetOption(FacetOptionCfg facetOption) {
        facetOption.setLabelExpr(RecordTypeForm.safeStoreExpression(this.optionLabelExpr));
        // The operator is resolved from the symbol string that loadFromFacetOption stored through
        // getSymbol, and the switch below branches on the resolved enum.
        facetOption.setFacetOperator(FacetOptionCfg.FacetOperator.get(this.operator));
        switch (facetOption.getFacetOperator()) {
        case BETWEEN:
            facetOption.setLowerLimitExpr(RecordTypeForm.safeStoreExpression(this.value1));
            facetOption.setUpperLimitExpr(RecordTypeForm.safeStoreExpression(this.value2));
            break;
        case IN:
        case NOT_IN:
            // IN and NOT_IN store a one-element list built from value1, which matches
            // loadFromFacetOption reading only element 0; value2 is not used for them.
            List<String> valueList = new ArrayList<String>();
            valueList.add(RecordTypeForm.safeStoreExpression(this.value1));
            facetOption.setValues(valueList);
            break;
        default:
        }
        return facetOption;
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

    public long getFacetOptionId() {
        return facetOptionId;
    }

    public void setFacetOptionId(long facetOptionId) {
        this.facetOptionId = facetOptionId;
    }

    public String getOptionLabelExpr() {
        return optionLabelExpr;
    }

    public void setOptionLabelExpr(String labelExpr) {
        this.optionLabelExpr = labelExpr;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getValue1() {
        return value1;
    }

    public void setValue1(String value1) {
        this.value1 = value1;
    }

    public String getValue2() {
        return value2;
    }

    public void setValue2(String value2) {
        this.value2 = value2;
    }

}
