/*
 * Builds an ACS3-HMAC-SHA256 signature for a CMP request and writes the signature headers straight
 * into the headers map it was given. signature() first adds the date, nonce and body-hash headers,
 * then builds a canonical request from the method, uri, sorted query, the selected headers and the
 * body hash. It hashes that text into the string to sign and signs it with the secret key. Only
 * the Authorization header is added after signing.
 */
package com.aliyun.asapi.sign;

import com.alibaba.fastjson.JSON;
import com.aliyun.asapi.util.DateUtil;
import com.aliyun.asapi.util.StringUtil;

import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

/**
 * CMP 请求签名（ACS3-HMAC-SHA256），签名相关的请求头写入传入的 headers
 */
public class CmpSignature {

    private static final String ALGORITHM = "ACS3-HMAC-SHA256";

    private static final char LF = '\n';

    private final String method;
    private final String uri;
    /**
     * Modified in place by signature(), so the caller must pass a mutable map and will see the
     * added headers. The query and body maps are only read.
     */
    private final Map<String, List<String>> headers;
    private final Map<String, List<String>> queryParams;
    private final Map<String, Object> body;

    public CmpSignature(String method, String uri, Map<String, List<String>> headers,
                        Map<String, List<String>> queryParams, Map<String, Object> body) {
        this.method = method;
        this.uri = uri;
        this.headers = headers;
        this.queryParams = queryParams;
        this.body = body;
    }

    /**
     * 添加 x-acs-date、x-acs-signature-nonce、x-acs-content-sha256 及 Authorization 请求头
     */
    public void signature(String secretName, String secretKey) throws NoSuchAlgorithmException {
        Signer signer = HmacSha256Signer.getInstance();
        // A null body is hashed as the empty string. Otherwise the body is hashed as its JSON
        // text, which must match the bytes actually sent for the hash header to be right.
        String bodyText = body == null ? "" : JSON.toJSONString(body);
        // These three headers are added before the selection loop below so that they fall under
        // the x-acs- prefix and are signed. A new date and nonce on each call make every signature
        // different.
        headers.put("x-acs-date", Collections.singletonList(DateUtil.formatIso8601Date(new Date())));
        headers.put("x-acs-signature-nonce", Collections.singletonList(StringUtil.getUniqueNonce()));
        headers.put("x-acs-content-sha256", Collections.singletonList(
                StringUtil.hexEncode(signer.hash(bodyText.getBytes(StandardCharsets.UTF_8)))));

        // 参与签名的请求头：x-acs-*、x-cmp-* 及 content-type，名称小写并排序
        TreeMap<String, String> signedHeaders = new TreeMap<>();
        // Names are lowercased before matching, so "Content-Type" and "X-Cmp-Version" are both
        // selected. Authorization is never selected because it has no matching prefix.
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            String name = entry.getKey().toLowerCase();
            if (name.startsWith("x-acs-") || name.startsWith("x-cmp-") || name.equals("content-type")) {
                // A header with several values is joined with commas and trimmed at both ends; for
                // example ["a", "b "] becomes "a,b".
                signedHeaders.put(name, StringUtils.join(entry.getValue(), ",").trim());
            }
        }
        // TreeMap keys are in sorted order, so this list matches the order of the header lines;
        // for example "content-type;x-acs-date".
        String signedHeaderNames = StringUtils.join(signedHeaders.keySet(), ";");

        StringBuilder canonicalRequest = new StringBuilder()
                .append(method).append(LF)
                .append(uri).append(LF)
                .append(canonicalQueryString()).append(LF);
        // Each header line ends with LF. The extra LF appended next leaves an empty line between
        // the headers and the signed-name list.
        signedHeaders.forEach((name, value) -> canonicalRequest.append(name).append(':').append(value).append(LF));
        canonicalRequest.append(LF)
                .append(signedHeaderNames).append(LF)
                .append(headers.get("x-acs-content-sha256").get(0));

        // The string to sign is the algorithm name, LF, then the hex hash of the whole canonical
        // request.
        String stringToSign = ALGORITHM + LF + StringUtil.hexEncode(
                signer.hash(canonicalRequest.toString().getBytes(StandardCharsets.UTF_8)));
        String signature = StringUtil.hexEncode(signer.sign(stringToSign, secretKey));
        // Authorization carries the secret name, the same signed-name list used in the canonical
        // request, and the hex signature.
        headers.put("Authorization", Collections.singletonList(ALGORITHM + " Credential=" + secretName
                + ",SignedHeaders=" + signedHeaderNames + ",Signature=" + signature));
    }

    /**
     * 按名称排序、百分号编码的查询串，如 a=1&b=2
     */
    private String canonicalQueryString() {
        StringBuilder query = new StringBuilder();
        if (queryParams != null) {
            // Names are sorted, and a name with several values is repeated once per value in list
            // order; for example {b:[2], a:[1,3]} gives "a=1&a=3&b=2". The ampersand is added only
            // once the builder is non-empty.
            new TreeMap<>(queryParams).forEach((name, values) -> values.forEach(value -> query
                    .append(query.length() > 0 ? "&" : "").append(Signer.percentEncode(name))
                    .append('=').append(Signer.percentEncode(value))));
        }
        // With a null or empty query map this is the empty string, which still leaves an empty
        // line in the canonical request.
        return query.toString();
    }
}
