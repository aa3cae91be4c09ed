/*
 * Holds the shared state for one flattening pass. doRendering sends an internal request for the
 * resource with the "dxml-flatten" selector and passes this instance as the "flattening-context"
 * attribute, so the filter serving that request can read the active flag and register resources
 * for deletion. Once the request returns, doRendering deletes every registered resource through
 * the rendered resource's resolver. Nothing happens unless both enabled, fixed at construction,
 * and flattening, set through setFlattening, are true. The setters return this so calls can be
 * chained.
 */
package com.adobe.dxml.flattening;

import com.adobe.aem.guides.service.request.InternalServerRequestProvider;
import com.adobe.fmdita.exception.GuidesException;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.sling.api.resource.PersistenceException;
import org.apache.sling.api.resource.Resource;
import org.slf4j.Logger;

public class FlatteningContext {

    private InternalServerRequestProvider internalServerRequestProvider;
    private boolean enabled;
    private boolean flattening;
    private boolean flatteningActive;
    /**
     * Filled by registerResourceForDeletion during the internal request; nothing in this class
     * clears it, so entries add up across doRendering calls on the same context.
     */
    private List<Resource> resourceDeletionList = new ArrayList<>();

    public static FlatteningContext create(InternalServerRequestProvider internalServerRequestProvider, boolean enabled) {
        return new FlatteningContext(internalServerRequestProvider, enabled);
    }

    public FlatteningContext(InternalServerRequestProvider internalServerRequestProvider, boolean enabled) {
        this.internalServerRequestProvider = internalServerRequestProvider;
        this.enabled = enabled;
    }

    public void doRendering(Resource resource, Logger log) {
        // If either flag is false the call returns quietly without rendering or deleting anything.
        if (enabled && flattening) {
            try {
                // Only a 200 response is declared acceptable, and the context travels as a request
                // attribute so the filter updates this same instance.
                internalServerRequestProvider.create()
                        .withResource(resource)
                        .withSelectors("dxml-flatten")
                        .withExtension("html")
                        .withCharacterEncoding(Charset.defaultCharset().name())
                        .withAttribute("flattening-context", this)
                        .withAcceptableResponse(200)
                        .verify()
                        .call();
                // Deletion runs only after the internal request has finished, once the flattened
                // content has been stored on the resource.
                for (Resource resourceToBeDeleted : getResourceDeletionList()) {
                    deleteResource(resource, log, resourceToBeDeleted);
                }
            } catch (InternalServerRequestProvider.RequestException e) {
                throw new GuidesException("Internal Rendering Failed", e);
            } catch (RuntimeException e) {
                throw new GuidesException("Flattening of topic failed (RTE)", e);
            } catch (Exception e) {
                throw new GuidesException("Flattening of topic failed (Exception)", e);
            }
        }
    }

    /**
     * A failed delete is only logged, so the remaining resources are still deleted and the
     * rendering does not fail; the resolver comes from the rendered resource.
     */
    private void deleteResource(Resource resource, Logger log, Resource resourceToBeDeleted) {
        try {
            resource.getResourceResolver().delete(resourceToBeDeleted);
        } catch (PersistenceException e) {
            log.warn("Failed to delete flattened resource: " + resourceToBeDeleted, e);
        }
    }

    public InternalServerRequestProvider getInternalServerRequestProvider() {
        return internalServerRequestProvider;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isFlattening() {
        return flattening;
    }

    public FlatteningContext setFlattening(boolean flattening) {
        this.flattening = flattening;
        return this;
    }

    public FlatteningContext registerResourceForDeletion(Resource resourceToBeDeleted) {
        if (resourceToBeDeleted != null) {
            resourceDeletionList.add(resourceToBeDeleted);
        }
        return this;
    }

    /**
     * Returns the internal list itself, not a copy, so changes a caller makes affect what
     * doRendering deletes.
     */
    public List<Resource> getResourceDeletionList() {
        return resourceDeletionList;
    }

    /**
     * Flattening active means that a topic is currently being flattened,
     * so topics embedded in it are not flattened on their own.
     */
    public boolean isFlatteningActive() {
        return flatteningActive;
    }

    public FlatteningContext setFlatteningActive(boolean flatteningActive) {
        this.flatteningActive = flatteningActive;
        return this;
    }
}
