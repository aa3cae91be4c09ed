/*
 * Runs the flattening bundle end to end through the stub host. Each test loads content into a
 * fresh sling-mock context, runs flattening, then checks the properties and children of the topic.
 * There are two routes: FlattenTopic.flatten reads the enabled flag from FlatteningConfiguration
 * and commits, while render() passes true as enabled, lets the test choose the flattening switch,
 * and does not commit. The helpers share the context field, so start() must run first in each
 * test.
 */
package com.adobe.dxml.flattening;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.adobe.aem.guides.service.request.InternalServerRequestProvider;
import com.adobe.fmdita.exception.GuidesException;

import host.FlattenTopic;

import java.util.Iterator;

import org.apache.sling.api.resource.PersistenceException;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.wrappers.ResourceResolverWrapper;
import org.apache.sling.testing.mock.sling.context.SlingContextImpl;
import org.junit.Test;
import org.slf4j.LoggerFactory;

public class FlatteningTest {

    private SlingContextImpl context;

    private Resource start(boolean enabled, String path) throws Exception {
        context = FlattenTopic.start("stubs/topic.json", enabled);
        return context.resourceResolver().getResource(path);
    }

    private void render(Resource topic, boolean flattening) {
        FlatteningContext.create(context.getService(InternalServerRequestProvider.class), true)
                .setFlattening(flattening)
                .doRendering(topic, LoggerFactory.getLogger(getClass()));
    }

    /**
     * Not flattened: there is no "flattened" property and the original children remain.
     */
    private static void assertUnchanged(Resource resource) {
        assertNull(resource.getValueMap().get("flattened"));
        assertTrue(resource.hasChildren());
    }

    // Through the descriptors; the embedded candidate stays in the outer HTML.
    @Test
    public void flattensTopic() throws Exception {
        Resource topic = start(true, "/content/topic");
        FlattenTopic.flatten(context, "/content/topic");
        assertEquals("<div>Crème brûlée<div>First paragraph</div><div>Second paragraph<div>Nested note</div></div>"
                + "<div>Embedded<div>Inner</div></div></div>", topic.getValueMap().get("flattened"));
        assertEquals("fmdita/components/flattened", topic.getResourceType());
        assertFalse(topic.hasChildren());
    }

    @Test
    public void storesContentAboveOneMebibyteAsBinary() throws Exception {
        start(true, "/");
        // The div adds 11 bytes.
        Resource at = context.create().resource("/content/at", "cq:dxml-flatten", "flatten", "text", "x".repeat(1024 * 1024 - 11));
        Resource above = context.create().resource("/content/above", "cq:dxml-flatten", "flatten", "text", "x".repeat(1024 * 1024 - 10));
        FlattenTopic.flatten(context, "/content/at");
        FlattenTopic.flatten(context, "/content/above");
        assertEquals(1024 * 1024, at.getValueMap().get("flattened", String.class).length());
        assertEquals(1024 * 1024 + 1, above.getValueMap().get("flattened", byte[].class).length);
    }

    @Test
    public void passesNonCandidateAndDisabledConfigurationThrough() throws Exception {
        Resource plain = start(true, "/content/plain");
        FlattenTopic.flatten(context, "/content/plain");
        assertUnchanged(plain);
        // The second start replaces the context, so the earlier one is not used again.
        Resource topic = start(false, "/content/topic");
        // render passes true as enabled, yet with the configuration off the topic still stays
        // unchanged.
        render(topic, true);
        assertUnchanged(topic);
    }

    @Test
    public void staysIdleUnlessAsked() throws Exception {
        Resource topic = start(true, "/content/topic");
        render(topic, false);
        assertUnchanged(topic);
    }

    @Test
    public void missingPageFailsTheRendering() throws Exception {
        start(true, "/");
        // The stub processor answers a missing resource with 404, and flattening reports this as a
        // GuidesException carrying this fixed message.
        GuidesException e = assertThrows(GuidesException.class, () -> FlattenTopic.flatten(context, "/content/missing"));
        assertEquals("Internal Rendering Failed", e.getMessage());
    }

    @Test
    public void failedDeleteIsOnlyLogged() throws Exception {
        Resource topic = start(true, "/content/topic");
        // Deleting the child named intro fails; all other deletions go through to the real
        // resolver.
        ResourceResolver resolver = new ResourceResolverWrapper(context.resourceResolver()) {
            @Override
            public void delete(Resource resource) throws PersistenceException {
                if ("intro".equals(resource.getName())) {
                    throw new PersistenceException("locked");
                }
                super.delete(resource);
            }
        };
        // The topic is fetched through the wrapper so that deletes pass through it. No commit
        // follows, so the checks read the pending state of the same mock resolver.
        render(resolver.getResource("/content/topic"), true);
        Iterator<Resource> left = topic.listChildren();
        // intro survives as the only child, and the failure did not end the rendering with an
        // exception.
        assertEquals("intro", left.next().getName());
        assertFalse(left.hasNext());
    }
}
