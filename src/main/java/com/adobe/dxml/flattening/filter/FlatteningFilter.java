/*
 * Sling filter that replaces a flagged resource's rendering with a stored copy of its own output.
 * It acts when the resource's cq:dxml-flatten property is "flatten" or "flatten-inherited" and the
 * FlatteningContext from the request attribute is not yet active. In that case it marks the
 * context active and renders the rest of the chain into a buffer. It then stores the output as the
 * "flattened" property, switches the resource type to fmdita/components/flattened, and registers
 * every child for later deletion by the context. Embedded resources rendered during that pass see
 * the active flag and go through the chain unchanged.
 */
package com.adobe.dxml.flattening.filter;

import com.adobe.dxml.flattening.FlatteningConfiguration;
import com.adobe.dxml.flattening.FlatteningContext;
import com.adobe.fmdita.exception.GuidesException;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.ModifiableValueMap;
import org.apache.sling.api.resource.Resource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(name = "DXML Flattening Filter",
        immediate = true,
        metatype = false)
@Service(Filter.class)
@Properties({
        // The scope and selector limit this filter to component-level requests carrying
        // "dxml-flatten", which is the selector FlatteningContext.doRendering uses.
        @Property(name = "service.description", value = "DXML Flattening Filter"),
        @Property(name = "service.vendor", value = "Adobe"),
        @Property(name = "sling.filter.scope", value = "COMPONENT"),
        @Property(name = "sling.filter.selectors", value = "dxml-flatten")})
public class FlatteningFilter implements Filter {

    private final Logger log = LoggerFactory.getLogger(getClass());

    // Set and cleared through the bind and unbind methods below.
    @Reference
    private FlatteningConfiguration flatteningConfiguration;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {

    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException {
        // Performance shortcut
        if (!flatteningConfiguration.isEnabled()) {
            filterChain.doFilter(request, response);
            return;
        }
        try {
            boolean doFlatten = false;
            SlingHttpServletRequest slingHttpServletRequest = (SlingHttpServletRequest) request;
            SlingHttpServletResponse slingHttpServletResponse = (SlingHttpServletResponse) response;
            Resource res = slingHttpServletRequest.getResource();
            // Sling returns null when the resource cannot be adapted for modification; the request
            // then goes through the chain unflattened.
            ModifiableValueMap properties = res.adaptTo(ModifiableValueMap.class);
            FlatteningContext flatteningContext = (FlatteningContext) request.getAttribute("flattening-context");
            if (properties != null) {
                // A missing property defaults to "none", which is not a candidate.
                String flatten = properties.get("cq:dxml-flatten", "none");
                // If a resource is flagged as flattening candidate and
                // the parent is not yet being flattened too. Otherwise
                // this is just the rendering of a parent embedding
                // it.
                boolean isFlattenCandidate = "flatten".equals(flatten) ||
                        "flatten-inherited".equals(flatten);
                if (isFlattenCandidate && !flatteningContext.isFlatteningActive()) {
                    doFlatten = true;
                }
            }
            if (doFlatten) {
                try {
                    // Set before rendering so that embedded candidates rendered inside this chain
                    // pass through instead of being flattened separately.
                    flatteningContext.setFlatteningActive(true);
                    ContentBufferResponseWrapper wrapper = new ContentBufferResponseWrapper(slingHttpServletResponse);
                    filterChain.doFilter(request, wrapper);
                    // The threshold is 1,048,576; for example, a length of 2,000,000 is stored as
                    // a stream, while 500,000 is stored as a String.
                    if (wrapper.getBufferedContentLength() > 1024 * 1024) {
                        // If the content is bigger than 1 MByte, we stream it
                        updateProperties(properties, wrapper);
                    } else {
                        // Otherwise we just put the String
                        properties.put("flattened", wrapper.getBufferedContent());
                    }
                    // Changed after the content is stored, so later renderings resolve to the
                    // flattened component instead of the original type.
                    properties.put("sling:resourceType", "fmdita/components/flattened");
                    // Children are only registered here; the context deletes them after the whole
                    // internal request has finished.
                    for (Resource child : res.getChildren()) {
                        flatteningContext.registerResourceForDeletion(child);
                    }
                } finally {
                    // Reset even when rendering throws, so the context does not stay active and
                    // cause later candidates to be skipped.
                    flatteningContext.setFlatteningActive(false);
                }
            } else {
                filterChain.doFilter(request, response);
            }
        } catch (RuntimeException e) {
            throw new GuidesException("Flattening Filter failed", e);
        } catch (Exception e) {
            throw new GuidesException("Flattening Filter errored", e);
        }
    }

    // The stream covers only the first length bytes of the raw buffer.
    private void updateProperties(ModifiableValueMap properties, ContentBufferResponseWrapper wrapper) throws IOException {
        int length = wrapper.getBufferedContentLength();
        try (ByteArrayInputStream inputStream = new ByteArrayInputStream(wrapper.getBufferedRawContent(), 0, length)) {
            properties.put("flattened", inputStream);
        }
    }

    @Override
    public void destroy() {
    }

    protected void bindFlatteningConfiguration(FlatteningConfiguration flatteningConfiguration) {
        this.flatteningConfiguration = flatteningConfiguration;
    }

    // The field is cleared only when the same instance is unbound, so unbinding an already
    // replaced configuration keeps the new one.
    protected void unbindFlatteningConfiguration(FlatteningConfiguration flatteningConfiguration) {
        if (this.flatteningConfiguration == flatteningConfiguration) {
            this.flatteningConfiguration = null;
        }
    }
}
