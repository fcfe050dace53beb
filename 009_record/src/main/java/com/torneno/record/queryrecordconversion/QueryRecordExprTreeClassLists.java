/*
 * Finds every class in the package of QueryRecordExprTree that is assignable to
 * QueryRecordFunctionCall or QueryRecordLeafNode and builds one instance of each. It does this
 * when constructed, using the given services and a null conversion-params argument. The instances
 * are sorted into two lists, which the getters expose. A class assignable to both types goes only
 * into the function-call list, because that check runs first. Any reflection failure stops
 * construction with a RuntimeException naming the class.
 */
package com.torneno.record.queryrecordconversion;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AssignableTypeFilter;

/**
 * Scans the package of {@link QueryRecordExprTree} with {@link ClassPathScanningCandidateComponentProvider} to find all
 * the subclasses and automatically register them.
 */
public class QueryRecordExprTreeClassLists {
  private static final String SUBCLASS_FOLDER_PATH = QueryRecordExprTree.class.getPackage().getName();
  private final List<QueryRecordFunctionCall> functionCallClasses = new ArrayList<>();
  private final List<QueryRecordLeafNode> leafNodeClasses = new ArrayList<>();

  public QueryRecordExprTreeClassLists(QueryRecordConversionServices queryRecordConversionServices) {
    // Passing false turns off the default annotation filters, so only the two include filters
    // below decide what is found; the scanner's default candidate check still keeps only concrete,
    // independent classes.
    ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
    scanner.addIncludeFilter(new AssignableTypeFilter(QueryRecordFunctionCall.class)); // scan fn calls
    scanner.addIncludeFilter(new AssignableTypeFilter(QueryRecordLeafNode.class)); // scan leaf nodes

    // scanner must be given a target package to look for the classes
    scanner.findCandidateComponents(SUBCLASS_FOLDER_PATH)
        .forEach(beanDefinition -> {
          try {
            Class clazz = Class.forName(beanDefinition.getBeanClassName());
            // getConstructor only finds public constructors, so each subclass must declare a
            // public (services, params) constructor or registration fails.
            Constructor constructor =
                clazz.getConstructor(QueryRecordConversionServices.class, QueryRecordExprTreeConversionParams.class);

            // The params argument is null, so registered instances carry no traversal state of
            // their own.
            Object instance = constructor.newInstance(queryRecordConversionServices, null);

            // for each scanned subclass, add an instance to the appropriate list
            if (QueryRecordFunctionCall.class.isAssignableFrom(clazz)) {
              functionCallClasses.add((QueryRecordFunctionCall) instance);
            } else if (QueryRecordLeafNode.class.isAssignableFrom(clazz)){
              leafNodeClasses.add((QueryRecordLeafNode) instance);
            }
          } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException e) {
            // One unregistrable subclass aborts the whole scan rather than being skipped.
            throw new RuntimeException("Unable to register QueryRecordExprTree subclass: " + beanDefinition.getBeanClassName() + "\n" +
                "Make sure its constructor is public", e);
          }
        });
  }

  /**
   * Returns the list itself, not a copy, so changes made by callers alter the registry.
   */
  public List<QueryRecordFunctionCall> getFunctionCallClasses() {
    return functionCallClasses;
  }

  public List<QueryRecordLeafNode> getLeafNodeClasses() {
    return leafNodeClasses;
  }
}
