/*
 * main boots the host, flattens one topic and prints its properties, with binary values shown only
 * by their length, followed by its child names. It exits with status 1 when flattening throws
 * GuidesException.
 */
package host;

import com.adobe.aem.guides.service.request.InternalServerRequestProvider;
import com.adobe.dxml.flattening.FlatteningConfiguration;
import com.adobe.dxml.flattening.FlatteningContext;
import com.adobe.dxml.flattening.filter.FlatteningFilter;
import com.adobe.fmdita.exception.GuidesException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.request.RequestPathInfo;
import org.apache.sling.api.resource.PersistenceException;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.wrappers.SlingHttpServletRequestWrapper;
import org.apache.sling.engine.SlingRequestProcessor;
import org.apache.sling.testing.mock.osgi.MockOsgi;
import org.apache.sling.testing.mock.sling.ResourceResolverType;
import org.apache.sling.testing.mock.sling.context.SlingContextImpl;
import org.slf4j.LoggerFactory;

/**
 * The start, in place of the host: sling-mock stands in for the OSGi container and the repository,
 * and a SlingRequestProcessor for the Sling engine's request processing: it runs the COMPONENT
 * filters for the request's selectors, then a renderer that writes "text" in a div and includes
 * each child the same way, with the selectors and attributes kept.
 * Arguments: content JSON file, topic path, optional enabled flag (default true).
 */
public class FlattenTopic {

    public static void main(String[] args) throws IOException {
        SlingContextImpl context = start(args[0], args.length < 3 || Boolean.parseBoolean(args[2]));
        try {
            flatten(context, args[1]);
        } catch (GuidesException e) {
            System.out.println(e.getMessage() + ": " + e.getCause().getMessage());
            System.exit(1);
        }
        Resource topic = context.resourceResolver().getResource(args[1]);
        topic.getValueMap().forEach((name, value) -> System.out.println(name + " = "
                + (value instanceof byte[] ? ((byte[]) value).length + " bytes" : value)));
        topic.getChildren().forEach(child -> System.out.println("child: " + child.getName()));
        // Ends the container's event thread, so that the run can end.
        MockOsgi.shutdown(context.bundleContext());
    }

    // Registers the bundle's components through their generated descriptors.
    public static SlingContextImpl start(String contentFile, boolean enabled) throws IOException {
        SlingContextImpl context = new SlingContextImpl() {
            {
                setResourceResolverType(ResourceResolverType.RESOURCERESOLVER_MOCK);
                setUp();
            }
        };
        try (InputStream content = new FileInputStream(contentFile)) {
            context.load().json(content, "/content");
        }
        context.registerInjectActivateService(FlatteningConfiguration.class, "enabled", enabled);
        context.registerInjectActivateService(FlatteningFilter.class);
        // Unlike the Sling engine, this processor runs no REQUEST-scope filters and resolves no
        // scripts: every resource is rendered by the same fixed div renderer.
        context.registerService(SlingRequestProcessor.class, (request, response, resolver) -> {
            RequestPathInfo pathInfo = ((SlingHttpServletRequest) request).getRequestPathInfo();
            Resource resource = resolver.getResource(pathInfo.getResourcePath());
            if (resource == null) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            List<Filter> filters = new ArrayList<>();
            for (String selector : pathInfo.getSelectors()) {
                filters.addAll(Arrays.asList(context.getServices(Filter.class,
                        "(&(sling.filter.scope=COMPONENT)(sling.filter.selectors=" + selector + "))")));
            }
            include(filters, 0, request, response, resource);
        });
        context.registerInjectActivateService(InternalServerRequestProvider.class);
        return context;
    }

    private static void include(List<Filter> filters, int index, ServletRequest request, ServletResponse response,
            Resource resource) throws ServletException, IOException {
        SlingHttpServletRequest included = new SlingHttpServletRequestWrapper((SlingHttpServletRequest) request) {
            @Override
            public Resource getResource() {
                return resource;
            }
        };
        if (index < filters.size()) {
            filters.get(index).doFilter(included, response,
                    (next, nextResponse) -> include(filters, index + 1, next, nextResponse, resource));
            return;
        }
        response.getWriter().print("<div>" + resource.getValueMap().get("text", ""));
        for (Resource child : resource.getChildren()) {
            include(filters, 0, included, response, child);
        }
        response.getWriter().print("</div>");
    }

    // What a caller of the bundle does.
    public static void flatten(SlingContextImpl context, String path) throws PersistenceException {
        FlatteningContext.create(context.getService(InternalServerRequestProvider.class),
                        context.getService(FlatteningConfiguration.class).isEnabled())
                .setFlattening(true)
                .doRendering(context.resourceResolver().resolve(path), LoggerFactory.getLogger(FlattenTopic.class));
        context.resourceResolver().commit();
    }
}
