/*
 * Routes each Struts request through an HTTP method gate and then into one of three hooks:
 * prepare, validate or main. Subclasses supply these hooks. The accepted methods are read on every
 * call from the subclass's annotation, with GET and POST as the fallback. The step parameter alone
 * picks the path. Any value other than the prepare step, including none, goes to validation, and
 * an absent step reaches validate as the submit step name. The class keeps no state between
 * requests.
 */
package com.torneno.common.struts;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Base of the admin actions that show a form and then apply it. One request runs one step:
 * <ul>
 * <li>the request parameter {@value #STEP_PARAMETER} equal to {@value #PREPARE_STEP}: {@link #prepare}
 * fills the form to show it;</li>
 * <li>otherwise (the submit step): {@link #validate} checks the form; with errors they are saved on
 * the request and the mapping's input (or its "prepare" forward) is shown again, else
 * {@link #main} applies the form.</li>
 * </ul>
 * A request whose HTTP method the class's {@link SupportedHttpMethods} does not list is answered
 * with 405 and runs no step.
 */
public abstract class BaseUpdateAction extends Action {
  public static final String STEP_PARAMETER = "step";
  public static final String PREPARE_STEP = "prepare";
  public static final String SUBMIT_STEP = "submit";
  private static final Set<SupportedHttpMethods.Method> DEFAULT_METHODS =
    EnumSet.of(SupportedHttpMethods.Method.GET, SupportedHttpMethods.Method.POST);

  @Override
  public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
    HttpServletResponse response) throws Exception {
    if (!isSupported(request.getMethod())) {
      // Allow lists the accepted methods in enum order, e.g. "GET, POST" for an action without the
      // annotation.
      response.setHeader("Allow", supportedMethods().stream().map(Enum::name).collect(Collectors.joining(", ")));
      response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
      // A null forward tells Struts the response is already complete, so nothing is rendered after
      // the 405 error.
      return null;
    }
    String step = request.getParameter(STEP_PARAMETER);
    if (PREPARE_STEP.equals(step)) {
      return prepare(mapping, form, request, response);
    }
    // A missing step counts as the submit step, so a plain post without the parameter is validated
    // and applied, while any other unknown value is passed on as it is.
    ActionErrors errors = validate(mapping, form, request, step == null ? SUBMIT_STEP : step);
    if (errors != null && !errors.isEmpty()) {
      saveErrors(request, errors);
      // On errors main never runs and the prepare hook is not called again; the user goes back to
      // the mapping's input page if one is set, otherwise to the forward named "prepare".
      return mapping.getInput() != null ? mapping.getInputForward() : mapping.findForward(PREPARE_STEP);
    }
    return main(mapping, form, request, response);
  }

  private boolean isSupported(String httpMethod) {
    // Method.of knows only GET and POST, so any other request method is rejected whatever the
    // annotation lists.
    SupportedHttpMethods.Method m = SupportedHttpMethods.Method.of(httpMethod);
    return m != null && supportedMethods().contains(m);
  }

  private Set<SupportedHttpMethods.Method> supportedMethods() {
    // The annotation is @Inherited, so one declared on a superclass also applies here.
    SupportedHttpMethods annotation = getClass().getAnnotation(SupportedHttpMethods.class);
    if (annotation == null) {
      return DEFAULT_METHODS;
    }
    // A fresh copy is built on each call; an annotation with an empty array gives an empty set,
    // which rejects every request.
    Set<SupportedHttpMethods.Method> methods = EnumSet.noneOf(SupportedHttpMethods.Method.class);
    methods.addAll(Arrays.asList(annotation.value()));
    return methods;
  }

  /** Fills the form before it is shown. By default there is nothing to load. */
  protected ActionForward prepare(ActionMapping mapping, ActionForm form, HttpServletRequest request,
    HttpServletResponse response) {
    return mapping.findForward(PREPARE_STEP);
  }

  /** Checks the submitted form; no errors by default. */
  protected ActionErrors validate(ActionMapping mapping, ActionForm form, HttpServletRequest request,
    String currentStep) {
    return new ActionErrors();
  }

  /** Applies the submitted, valid form. */
  public abstract ActionForward main(ActionMapping mapping, ActionForm form, HttpServletRequest request,
    HttpServletResponse response);
}
