/*
 * Builds Sling requests for one resource and runs them inside the server through the
 * SlingRequestProcessor that the container binds into the provider. A caller gets a builder from
 * create(), then sets the resource, selectors, extension, encoding, attributes and accepted
 * statuses. call() then renders into a mock response that is built locally and never returned, so
 * callers learn only of failures, as RequestException. Builders are inner instances and read the
 * provider's processor field when call() runs, so bind and unbind affect builders that already
 * exist.
 */
package com.adobe.aem.guides.service.request;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.engine.SlingRequestProcessor;
import org.apache.sling.servlethelpers.MockRequestPathInfo;
import org.apache.sling.servlethelpers.MockSlingHttpServletRequest;
import org.apache.sling.servlethelpers.MockSlingHttpServletResponse;

/**
 * Renders a resource inside the server, without HTTP, through the host's SlingRequestProcessor.
 */
@Component(metatype = false)
@Service(InternalServerRequestProvider.class)
public class InternalServerRequestProvider {

    /**
     * Null until the container binds a processor, and null again after the matching unbind; call()
     * dispatches to whatever is held here at that moment.
     */
    @Reference
    private SlingRequestProcessor slingRequestProcessor;

    /**
     * A new, mutable builder each time; its settings live only in that instance.
     */
    public InternalServerRequest create() {
        return new InternalServerRequest();
    }

    protected void bindSlingRequestProcessor(SlingRequestProcessor slingRequestProcessor) {
        this.slingRequestProcessor = slingRequestProcessor;
    }

    /**
     * Clears the field only when the departing service is the one held, so an unbind that arrives
     * after a replacement bind keeps the newer processor.
     */
    protected void unbindSlingRequestProcessor(SlingRequestProcessor slingRequestProcessor) {
        if (this.slingRequestProcessor == slingRequestProcessor) {
            this.slingRequestProcessor = null;
        }
    }

    public class InternalServerRequest {

        /**
         * Copied onto the request in HashMap order; a repeated name keeps the last value given.
         */
        private final Map<String, Object> attributes = new HashMap<>();
        /**
         * Empty by default, so verify() without withAcceptableResponse rejects every status, 200
         * included.
         */
        private List<Integer> acceptableResponses = List.of();
        private Resource resource;
        /**
         * Stored joined by dots, so withSelectors("a", "b") gives "a.b"; a call with no arguments
         * gives an empty string, not null.
         */
        private String selectors;
        private String extension;
        private String characterEncoding;
        private boolean verify;

        public InternalServerRequest withResource(Resource resource) {
            this.resource = resource;
            return this;
        }

        public InternalServerRequest withSelectors(String... selectors) {
            this.selectors = String.join(".", selectors);
            return this;
        }

        public InternalServerRequest withExtension(String extension) {
            this.extension = extension;
            return this;
        }

        public InternalServerRequest withCharacterEncoding(String characterEncoding) {
            this.characterEncoding = characterEncoding;
            return this;
        }

        public InternalServerRequest withAttribute(String name, Object value) {
            attributes.put(name, value);
            return this;
        }

        /**
         * Replaces any earlier list instead of adding to it; a null entry never matches, since the
         * status is an int.
         */
        public InternalServerRequest withAcceptableResponse(Integer... statuses) {
            acceptableResponses = Arrays.asList(statuses);
            return this;
        }

        // call() then fails on any status that withAcceptableResponse did not name.
        public InternalServerRequest verify() {
            verify = true;
            return this;
        }

        // On the resource's own resolver, so the changes land where the caller commits.
        public void call() throws RequestException {
            // withResource must have been called first; the mock request is bound to the
            // resource's own resolver.
            ResourceResolver resolver = resource.getResourceResolver();
            MockSlingHttpServletRequest request = new MockSlingHttpServletRequest(resolver);
            // The path info that a real engine resolves: resource path, selectors, extension.
            MockRequestPathInfo pathInfo = (MockRequestPathInfo) request.getRequestPathInfo();
            pathInfo.setResourcePath(resource.getPath());
            pathInfo.setSelectorString(selectors);
            pathInfo.setExtension(extension);
            attributes.forEach(request::setAttribute);
            request.setCharacterEncoding(characterEncoding);
            MockSlingHttpServletResponse response = new MockSlingHttpServletResponse();
            // ContentBufferResponseWrapper.getWriter takes its charset from the wrapped response,
            // so this setting decides how buffered characters are encoded.
            response.setCharacterEncoding(characterEncoding);
            try {
                slingRequestProcessor.processRequest(request, response, resolver);
            } catch (ServletException | IOException e) {
                // The cause is kept. The status check below is skipped, because the throw leaves
                // the method.
                throw new RequestException(request.getPathInfo() + " failed", e);
            }
            // For example, withAcceptableResponse(200).verify() with a 404 response throws "...
            // gave status 404", with no cause. Without verify() every status passes.
            if (verify && !acceptableResponses.contains(response.getStatus())) {
                throw new RequestException(request.getPathInfo() + " gave status " + response.getStatus(), null);
            }
        }
    }

    /**
     * Checked, so every caller of call() must catch or declare it.
     */
    public static class RequestException extends Exception {

        public RequestException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
