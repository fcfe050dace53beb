/*
 * Looks up which data namespaces exist and their versions, optionally under a suffixed name. The
 * constructor runs one query for every namespace's name and version and keeps the answer as a map.
 * Later lookups only read that snapshot, so namespaces created or upgraded afterwards are not seen
 * unless a new helper is built.
 */
package com.torneno.record.service;

import static com.appian.data.client.DataClient.ADS_NAMESPACE;
import static com.appian.data.client.DataClient.ADS_NAMESPACE_NAME;
import static com.appian.data.client.DataClient.ADS_NAMESPACE_VERSION;

import com.appian.data.client.DataClient;
import com.appian.data.client.api.query.Query;
import com.torneno.record.data.recordloaders.ads.AdsSyncTableRefs.Namespace;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class AdsNamespaceVersionHelper {
    private final DataClient dataClient;
    private final Map<String, String> versions; // maps namespace name -> version;
    private final String namespaceModifier;

    public AdsNamespaceVersionHelper(DataClient dataClient, String namespaceModifier) {
        this.dataClient = dataClient;
        // The query runs here, before namespaceModifier is set; this works because building the
        // map does not read the modifier.
        this.versions = getExistingNamespaceVersions();
        this.namespaceModifier = namespaceModifier;
    }

    public boolean hasNamespace(Namespace namespace) {
        return versions.containsKey(getNamespaceNameWithModifier(namespace));
    }

    public Optional<String> getNamespaceVersion(Namespace namespace) {
        if (!hasNamespace(namespace)) {
            return Optional.empty();
        }
        // The earlier containment check guarantees a key is present, so the Optional is empty only
        // for a missing namespace.
        return Optional.of(versions.get(getNamespaceNameWithModifier(namespace)));
    }

    /**
     * Returns the same map the lookups use, keyed by the suffixed names as stored rather than by
     * Namespace values.
     */
    public Map<String, String> getVersions() {
        return versions;
    }

    private Map<String, String> getExistingNamespaceVersions() {
        Query namespaceQuery = Query.target(ADS_NAMESPACE)
            .project(ADS_NAMESPACE_NAME.getName())
            .project(ADS_NAMESPACE_VERSION.getName());
        List<Map<String, Object>> namespaceQueryResult = dataClient.query(namespaceQuery).execute();

        // Names and versions are turned into strings with toString, so the keys compare against
        // getNamespaceNameWithModifier results as plain text.
        return namespaceQueryResult.stream().collect(Collectors.toMap(
            namespace -> namespace.get(ADS_NAMESPACE_NAME.getName()).toString(),
            namespace -> namespace.get(ADS_NAMESPACE_VERSION.getName()).toString(),
            // on duplicate names, the first entry wins
            (leftNamespace, rightNamespace) -> leftNamespace
        ));
    }

    public String getNamespaceNameWithModifier(Namespace namespace) {
        // A null, empty or whitespace-only modifier means no suffix; for example, a namespace
        // value "records" with modifier "qa" becomes "records_qa".
        if (StringUtils.isBlank(namespaceModifier)) {
            return namespace.getValue();
        }
        return namespace.getValue() + "_" + namespaceModifier;
    }
}
