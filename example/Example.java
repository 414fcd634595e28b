/*
 * One synchronous call, one asynchronous call and one CMP call against the stand-in gateway,
 * printing what comes back. Run it as the README says.
 */
import ch.qos.logback.classic.Level;
import com.aliyun.asapi.CmpClient;
import com.aliyun.asapi.HttpMethod;
import com.aliyun.asapi.client.DefaultASClient;
import com.aliyun.asapi.client.DefaultAsyncASClient;
import com.aliyun.asapi.profile.ASProfile;
import com.aliyun.asapi.profile.ASProfileBuilder;
import com.aliyun.asapi.request.CmpCommonRequest;
import com.aliyun.asapi.request.CommonRequest;
import com.aliyun.asapi.response.CmpCommonResponse;
import com.aliyun.asapi.response.CommonResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Example {

    public static void main(String[] args) throws Exception {
        // With no argument, calls go to port 18080 on the local machine.
        String endpoint = args.length > 0 ? args[0] : "http://127.0.0.1:18080";
        ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME)).setLevel(Level.WARN);

        ASProfile profile = ASProfileBuilder.asProfileBuilder()
                .endpoint(endpoint).sdkSource("example").regionId("cn-example-1").build();
        CommonResponse sync = new DefaultASClient(profile).doRequest(request("DescribeRegions"));
        System.out.println("sync:  " + sync.getHttpStatus() + " success=" + sync.isSuccess() + " " + sync.getData());

        // get() blocks until the asynchronous call has completed, so the three outputs print in
        // order.
        CommonResponse async = new DefaultAsyncASClient(profile).doRequestAsync(request("DescribeZones"), null).get();
        System.out.println("async: " + async.getHttpStatus() + " success=" + async.isSuccess() + " " + async.getData());

        CmpClient cmpClient = new CmpClient();
        cmpClient.setSdkSource("example");
        CmpCommonRequest cmpRequest = new CmpCommonRequest("exampleSecretName", "exampleSecretKey", "/regions", HttpMethod.POST);
        cmpRequest.putQueryParameter("pageSize", "10");
        cmpRequest.putBodyParameter("name", "demo");
        CmpCommonResponse cmp = cmpClient.invokeApi(endpoint, cmpRequest);
        System.out.println("cmp:   " + cmp.getHttpStatus() + " success=" + cmp.isSuccess() + " " + cmp.getData());
        // Ends the JVM at once, so no thread still running from either client keeps the program
        // alive.
        System.exit(0);
    }

    /**
     * Both calls use the same fixed credentials, product and version. Only the action differs.
     */
    private static CommonRequest request(String action) {
        CommonRequest request = new CommonRequest();
        request.setAccessKeyId("exampleKeyId");
        request.setAccessKeySecret("exampleKeySecret");
        request.setSysProduct("ecs");
        request.setSysAction(action);
        request.setSysVersion("2018-01-01");
        return request;
    }
}
