package com.torneno.actionsecurity;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.DictionaryBuilder;
import com.torneno.core.data.RecordMap;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.PortableTypedValue;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.tree.LiteralObjectReference;
import com.torneno.record.domain.resolve.SupportsReplicatedRecordTypeResolver;

import java.util.List;
import java.util.Set;

/**
 * Represents an action security binding, which holds the binding type and the bound action, as well as methods to
 * retrieve the record identifiers relevant to the binding.
 */
public abstract class RecordActionSecurityBinding {

    public static final Id FV_IDENTIFIER_ID = new Id(Domain.FV, "identifier");
    public static final Id FV_ROW_ID = new Id(Domain.FV, "row");
    /**
     * getBaseDictionaryBuilder writes these two keys as literals, not through these constants, so
     * rename both places together.
     */
    public static final String BINDING_TYPE_KEY = "bindingType";
    public static final String ACTION_KEY = "action";

    private final RecordActionSecurityBindingValueType bindingType;
    private final LiteralObjectReference actionReference;

    /**
     * Both fields are stored as given. getBaseDictionaryBuilder dereferences both, so a null
     * binding type or action fails there instead of here.
     */
    protected RecordActionSecurityBinding(RecordActionSecurityBindingValueType bindingType, LiteralObjectReference actionReference) {
        this.bindingType = bindingType;
        this.actionReference = actionReference;
    }

    public RecordActionSecurityBindingValueType getBindingType() {
        return bindingType;
    }

    public LiteralObjectReference getAction() {
        return actionReference;
    }

    /**
     * Starts a dictionary with the fields every binding shares. The binding type is written as the
     * enum constant's name string and the action in its stored form. Subclasses can add their own
     * fields before building.
     */
    public DictionaryBuilder getBaseDictionaryBuilder() {
        return DictionaryBuilder.builder()
                .put("bindingType", Type.STRING.valueOf(getBindingType().toString()))
                .put("action", Type.STRING.valueOf(getAction().asStoredForm()));
    }

    /**
     * Serializes the subclasses of RecordActionSecurityBinding into an Appian Dictionary.
     */
    public abstract Dictionary toDictionary();

    /**
     * A polymorphic method used to fetch the identifiers relevant to this binding for expression evaluation. The
     * RecordActionSecurityBinding subclass determines how these identifiers are obtained. The evaluation context is
     * required by certain value types in order to fetch the identifiers.
     *
     * @param groupedIdentifiers The grouped records to fetch identifiers for.
     * @param ctx The expression evaluation context.
     * @param evalPath The expression evaluation path.
     * @param recordTypeRetriever The record type retriever for resolving replicated record types.
     *
     * @return A set of record identifiers
     */
    public abstract Set<PortableTypedValue> getIdentifiers(List<RecordMap> groupedIdentifiers, AppianScriptContext ctx, EvalPath evalPath, SupportsReplicatedRecordTypeResolver recordTypeRetriever);
}
