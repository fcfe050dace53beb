/*
 * Maps a DependencyLocation to its BreadcrumbText through one method.
 */
package com.torneno.record.recordlevelsecurity.service;

import com.torneno.ix.binding.BreadcrumbText;
import com.torneno.record.recordlevelsecurity.DependencyLocation;

public interface RecordLevelSecurityBreadcrumbService {
    BreadcrumbText getBreadCrumbText(DependencyLocation location);
}
