package standin;

import com.netflix.zuul.ZuulFilter;
import com.netflix.zuul.context.RequestContext;

import org.springframework.cloud.netflix.zuul.filters.support.FilterConstants;
import org.springframework.tsf.core.TsfContextCore;

/**
 * Stand-in for a Zuul gateway host's own pre-routing filter: puts the routed service id, path and
 * method in TsfContextCore, and the preRouteTime and isInRoutingState keys that the circuit
 * breaker's Zuul filters read. A request with no service id, such as a route to a plain URL, is
 * marked as an external API proxy request, which the circuit breaker leaves alone. Register it as
 * a bean in a Zuul gateway.
 */
public class HostZuulPreFilter extends ZuulFilter {

    @Override
    public String filterType() {
        return FilterConstants.PRE_TYPE;
    }

    @Override
    public int filterOrder() {
        return FilterConstants.PRE_DECORATION_FILTER_ORDER + 1;
    }

    @Override
    public boolean shouldFilter() {
        return true;
    }

    @Override
    public Object run() {
        RequestContext ctx = RequestContext.getCurrentContext();
        if (ctx.get(FilterConstants.SERVICE_ID_KEY) == null) {
            ctx.set("tsf_gateway_external_api_proxy", true);
            return null;
        }
        TsfContextCore.putDownstreamServiceName((String) ctx.get(FilterConstants.SERVICE_ID_KEY));
        TsfContextCore.putDownstreamApi((String) ctx.get(FilterConstants.REQUEST_URI_KEY));
        TsfContextCore.putRequestHttpMethod(ctx.getRequest().getMethod());
        ctx.set("preRouteTime", System.currentTimeMillis());
        ctx.set("isInRoutingState", true);
        return null;
    }
}
