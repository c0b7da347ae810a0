// Small replacement, for this project, of aws-android-sdk-kinesis's AmazonKinesisClient: sends PutRecords
// in Kinesis's JSON protocol over HTTP to the region's Kinesis endpoint, signed with aws-android-sdk-core's
// AWS4Signer.
package com.amazonaws.services.kinesis;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.DefaultRequest;
import com.amazonaws.RequestClientOptions;
import com.amazonaws.auth.AWS4Signer;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.http.HttpMethodName;
import com.amazonaws.regions.Region;
import com.amazonaws.services.kinesis.model.PutRecordsRequest;
import com.amazonaws.services.kinesis.model.PutRecordsRequestEntry;
import com.amazonaws.services.kinesis.model.PutRecordsResult;
import com.amazonaws.services.kinesis.model.PutRecordsResultEntry;
import com.amazonaws.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AmazonKinesisClient implements AmazonKinesis {
    private static final String SERVICE = "kinesis";
    private static final String SERVICE_NAME = "AmazonKinesis";

    private final AWSCredentialsProvider credentialsProvider;
    private final ClientConfiguration configuration;
    private URI endpoint;
    private String regionName;

    public AmazonKinesisClient(AWSCredentialsProvider credentialsProvider, ClientConfiguration configuration) {
        this.credentialsProvider = credentialsProvider;
        this.configuration = configuration;
    }

    /**
     * Takes the region's "kinesis" endpoint. A host name without a scheme is called over https, or
     * over http when the region (as the regions override file can say) serves Kinesis over http only.
     */
    @Override
    public void setRegion(Region region) {
        String host = region.getServiceEndpoint(SERVICE);
        if (!host.contains("://")) {
            host = (region.hasHttpsEndpoint(SERVICE) ? "https://" : "http://") + host;
        }
        endpoint = URI.create(host);
        regionName = region.getName();
    }

    /**
     * Result entries come back in the order of the request's records; a rejected record's entry
     * carries an error code. A refused call throws AmazonServiceException, no answer
     * AmazonClientException.
     */
    @Override
    public PutRecordsResult putRecords(PutRecordsRequest putRecordsRequest) {
        try {
            JSONArray records = new JSONArray();
            for (PutRecordsRequestEntry entry : putRecordsRequest.getRecords()) {
                ByteBuffer data = entry.getData().duplicate();
                byte[] bytes = new byte[data.remaining()];
                data.get(bytes);
                records.put(new JSONObject().put("Data", Base64.encodeAsString(bytes))
                        .put("PartitionKey", entry.getPartitionKey()));
            }
            JSONObject body = new JSONObject().put("StreamName", putRecordsRequest.getStreamName())
                    .put("Records", records);
            JSONObject answer = new JSONObject(call("PutRecords", putRecordsRequest, body));

            List<PutRecordsResultEntry> entries = new ArrayList<>();
            JSONArray answered = answer.getJSONArray("Records");
            for (int i = 0; i < answered.length(); i++) {
                JSONObject item = answered.getJSONObject(i);
                PutRecordsResultEntry entry = new PutRecordsResultEntry();
                // Only ErrorCode is read from each answered record. Entries here carry no sequence
                // number, shard id or error message, unlike the SDK's client, which fills these
                // in.
                entry.setErrorCode(item.isNull("ErrorCode") ? null : item.getString("ErrorCode"));
                entries.add(entry);
            }
            PutRecordsResult result = new PutRecordsResult();
            result.setFailedRecordCount(answer.optInt("FailedRecordCount"));
            result.setRecords(entries);
            return result;
        } catch (JSONException e) {
            throw new AmazonClientException("Unable to read the answer of Kinesis: " + e.getMessage(), e);
        }
    }

    private String call(String action, PutRecordsRequest original, JSONObject json) throws JSONException {
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        DefaultRequest<PutRecordsRequest> request = new DefaultRequest<>(original, SERVICE_NAME);
        request.setHttpMethod(HttpMethodName.POST);
        request.setEndpoint(endpoint);
        request.setResourcePath("/");
        request.addHeader("X-Amz-Target", "Kinesis_20131202." + action);
        request.addHeader("Content-Type", "application/x-amz-json-1.1");
        request.setContent(new ByteArrayInputStream(body));
        AWS4Signer signer = new AWS4Signer();
        signer.setServiceName(SERVICE);
        signer.setRegionName(regionName);
        signer.sign(request, credentialsProvider.getCredentials());

        // The request is sent once. The SDK's client retries failed calls under its retry policy,
        // but here any failure throws at once.
        HttpURLConnection conn = null;
        try {
            String proxyHost = configuration.getProxyHost();
            if (proxyHost != null && !proxyHost.isEmpty()) {
                int proxyPort = configuration.getProxyPort() > 0 ? configuration.getProxyPort() : 80;
                conn = (HttpURLConnection) endpoint.toURL().openConnection(
                        new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort)));
            } else {
                conn = (HttpURLConnection) endpoint.toURL().openConnection();
            }
            conn.setConnectTimeout(configuration.getConnectionTimeout());
            conn.setReadTimeout(configuration.getSocketTimeout());
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            // The connection sets Host itself, to the same value the signer signed.
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                if (!header.getKey().equalsIgnoreCase("Host")) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            String marker = original.getRequestClientOptions().getClientMarker(RequestClientOptions.Marker.USER_AGENT);
            conn.setRequestProperty("User-Agent",
                    (configuration.getUserAgent() + " " + (marker == null ? "" : marker)).trim());
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();

            int status = conn.getResponseCode();
            String text = read(status < 400 ? conn.getInputStream() : conn.getErrorStream());
            if (status == 200) {
                return text;
            }
            // Kinesis names the error in "__type", e.g. "ResourceNotFoundException".
            JSONObject error = text.startsWith("{") ? new JSONObject(text) : new JSONObject();
            String type = error.optString("__type", "HTTP " + status);
            AmazonServiceException e = new AmazonServiceException(
                    error.optString("message", error.optString("Message", text)));
            e.setErrorCode(type.substring(type.lastIndexOf('#') + 1));
            e.setStatusCode(status);
            e.setServiceName(SERVICE_NAME);
            e.setErrorType(status >= 500 ? AmazonServiceException.ErrorType.Service
                    : AmazonServiceException.ErrorType.Client);
            throw e;
        } catch (IOException e) {
            throw new AmazonClientException("Unable to execute HTTP request: " + e.getMessage(), e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            in.close();
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
