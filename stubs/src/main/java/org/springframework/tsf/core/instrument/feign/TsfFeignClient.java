package org.springframework.tsf.core.instrument.feign;

import feign.Client;
import feign.Request;
import feign.Response;

import java.io.IOException;

/**
 * Stand-in for the platform's Feign client base: keeps its delegate and passes each call to it.
 */
public class TsfFeignClient implements Client {

    protected Client client;

    public TsfFeignClient(Client client) {
        this.client = client;
    }

    @Override
    public Response execute(Request request, Request.Options options) throws IOException {
        return client.execute(request, options);
    }
}
