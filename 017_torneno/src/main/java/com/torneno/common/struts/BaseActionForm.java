/*
 * Common parent of the admin form beans, adding nothing beyond a fixed serialization version.
 */
package com.torneno.common.struts;

import org.apache.struts.action.ActionForm;

/**
 * Base of the admin forms that {@link BaseUpdateAction}s fill: a plain Struts form bean whose
 * properties are bound from the request by their setters.
 */
public abstract class BaseActionForm extends ActionForm {
  private static final long serialVersionUID = 1L;
}
