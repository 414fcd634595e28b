/*
 * Builds ACS3-style request signatures. composeStringToSign lowercases and filters the headers
 * into a signed-header list, then assembles a canonical request from the method, URI, sorted
 * query, header lines and body-hash header, and returns the signer name plus the hex hash of that
 * text. The canonical request and signed-header list are stored on the request. sign signs
 * whatever getStrToSign returns using the access key secret, and writes an Authorization header
 * that quotes the stored signed-header list. Since x-acs- headers are signed,
 * refreshSignParameters has to run before composing, and composing has to come before sign.
 */
package com.aliyun.asapi.sign.composer;

import com.aliyun.asapi.exception.ASClientException;
import com.aliyun.asapi.request.CommonRequest;
import com.aliyun.asapi.sign.Signer;
import com.aliyun.asapi.util.CollectionUtils;
import com.aliyun.asapi.util.DateUtil;
import com.aliyun.asapi.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Consts;

public class Acs3SignatureComposer implements ISignatureComposer {

    /**
     * Header分隔符
     */
    protected static final String HEADER_SPLIT = ";";

    /**
     * 换行符LF
     */
    protected static final char LF = '\n';

    /**
     * 空格
     */
    protected static final char SPACE = ' ';

    /**
     * 等号
     */
    protected static final char EQS = '=';

    /**
     * 逗号
     */
    protected static final char COMMA = ',';

    /**
     * Joins name=value pairs in canonicalQueryString.
     */
    protected static final String RPC_SIGN_SEPARATOR = "&";


    protected static final String AUTH_SIGNEDHEADERS = "SignedHeaders";

    protected static final String AUTH_CREDENTIAL = "Credential";

    protected static final String AUTH_SIGNATURE = "Signature";

    /**
     * This header and the nonce header below are rewritten by refreshSignParameters, and their
     * x-acs- prefix makes signedHeaders include them.
     */
    private static final String HEADER_DATE = "x-acs-isp-date";

    private static final String HEADER_NONCE = "x-acs-signature-nonce";

    /**
     * Header name under which setAuthorization stores the full credential string built by
     * genAuthorization.
     */
    private static final String AUTHORIZATION = "Authorization";

    /**
     * 构造待签名字符串
     * @param request 待请求的请求体
     * @return 待签名字符串
     */
    @Override
    public String composeStringToSign(CommonRequest request)
    throws ASClientException {
        try {
            String canonicalRequest = canonicalRequest(request);
            // Stored on the request alongside the signed-header list that canonicalRequest saves,
            // so both are available once composing is done.
            request.setCanonicalRequest(canonicalRequest);
            // The result has two lines: with a signer named X it is ACS3-X, a line feed, then the
            // hex of the hash of the UTF-8 canonical request.
            StringBuilder stringToSign = new StringBuilder()
                    .append("ACS3-")
                    .append(request.getSigner().getSignerName())
                    .append(LF)
                    .append(StringUtil
                            .hexEncode(request
                                    .getSigner()
                                    .hash(canonicalRequest
                                            .getBytes(StandardCharsets.UTF_8))));
            return stringToSign.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new ASClientException("AsapiSDK.NoSuchAlgorithmException",
                    e.getMessage(), e);
        }
    }

    /**
     * 构造标准化请求字符串
     *
     * @param request 请求
     * @return 标准化请求字符串
     */
    private String
    canonicalRequest(CommonRequest request) {
        // Computed first and saved on the request because canonicalHeaders uses it to pick which
        // header lines appear, and genAuthorization later quotes the same list.
        String signedHeaders = signedHeaders(request.getHeadParameters());
        request.setSignedHeaders(signedHeaders);
        // Six fields are separated by LF: method, canonical URI, query string, header lines,
        // signed-header list and body hash. Each header line already ends in LF, so a blank line
        // follows them. The body hash is read from the x-acs-content-sha256 header as given; if
        // that header is absent, StringBuilder appends the text null.
        StringBuilder canonicalRequest = new StringBuilder()
                // 添加HTTP Method
                .append(request.getHttpMethod().name().toUpperCase()).append(LF)
                // 添加标准化uri支持
                .append(getCanonicalUri(request.getUri())).append(LF)
                // 添加请求参数
                .append(canonicalQueryString(request.getQueryParameters()))
                .append(LF)
                //添加标准化Header
                .append(canonicalHeaders(signedHeaders, request.getHeadParameters())).append(LF)
                //添加签名的Header
                .append(signedHeaders).append(LF)
                // 添加 HashBody
                .append(request.getHeadParameters().get("x-acs-content-sha256"));
        return canonicalRequest.toString();
    }

    /**
     * 构造header字符串
     *
     * @param signedHeaders 签名header字符串
     * @param headers       待签名header
     * @return header字符串
     */
    private String canonicalHeaders(String signedHeaders, Map<String, String> headers) {
        // An empty signed list means no header is signed, so the header section is empty.
        if (headers == null || headers.size() == 0 || "".equals(signedHeaders)) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        /**
         * 通过回调函数处理header字符串功能并拼接至StringBuilder
         */
        if (signedHeaders != null) {
            // Names come from signedHeaders already lowercased, so values are looked up by the
            // lowercased name too; of two names differing only by case the later in sort order wins.
            Map<String, String> lowerCaseHeaders = new HashMap<>();
            // Copying through a TreeMap fixes the iteration order, so case collisions resolve the
            // same way on every call.
            new TreeMap<>(headers).forEach((k, v) -> lowerCaseHeaders.put(k.toLowerCase(), v));
            String[] signedHeaderList = signedHeaders.split(HEADER_SPLIT);
            // Lines follow the signed-header order: content-type;host gives content-type:<v> LF
            // host:<v> LF. A signed name whose value is null prints as null.
            Arrays.stream(signedHeaderList).forEach(x -> sb.append(x).append(":").append(lowerCaseHeaders.get(x)).append(LF));
        } else {
            headers.forEach((k, v) -> sb.append(k.toLowerCase()).append(":").append(v).append(LF));
        }
        return sb.toString();
    }

    /**
     * 构造查询参数字符串
     *
     * @param queryParams 查询参数
     * @return 查询参数字符串
     */
    private String canonicalQueryString(Map<String, String> queryParams) {
        // With no parameters, the query line of the canonical request is empty.
        if (CollectionUtils.isEmpty(queryParams)) {
            return "";
        }
        /**
         * 对parameter进行encode处理
         */
        final SortedMap<String, List<String>> sortedEncodedParams = new TreeMap<>();
        // Names are percent-encoded before insertion, so the TreeMap sorts by encoded name. A null
        // value is signed as an empty value.
        for (Map.Entry<String, String> entry : queryParams.entrySet()) {
            final String encodedParamName = Signer.percentEncode(entry.getKey());
            final String paramValues = entry.getValue();
            final List<String> encodedValues = new ArrayList<>(1);
            encodedValues.add(paramValues == null ? "" : Signer.percentEncode(paramValues));
            sortedEncodedParams.put(encodedParamName, encodedValues);
        }
        /**
         * 将encode后的参数添加到StringBuilder
         */
        StringBuilder sb = new StringBuilder();
        // Example, for names and values the encoding leaves unchanged: {b=2, a=null} gives a=&b=2.
        // The null was already turned into an empty string, so the a != null test still adds '='.
        sortedEncodedParams.forEach((k, v) -> v.forEach(a -> {
            if (sb.length() > 0) sb.append(RPC_SIGN_SEPARATOR);
            sb.append(k);
            if (a != null) {
                sb.append(EQS);
                sb.append(a);
            }
        }));
        return sb.toString();
    }

    /**
     * uri标准化
     *
     * @param uri uri
     * @return 标准化uri
     */
    private String getCanonicalUri(String uri) {
        // A null or empty URI is signed as the root path.
        if (uri == null || "".equals(uri)) {
            return "/";
        }
        try {
            // Decoding first makes an encoded path and its raw form give the same canonical URI:
            // /a%20b and /a b both decode to /a b before encoding.
            uri = URLDecoder.decode(uri, Consts.UTF_8.name());
            return percentEncodeUri(uri);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * @param uri uri
     * @return uri
     */
    private static String percentEncodeUri(String uri) {
        String res = Signer.percentEncode(uri);
        // Slashes are restored so path segments stay separate, and any space left by the encoding
        // is written as %20.
        return res.replace("%2F", "/").replace(" ", "%20");
    }

    /**
     * 构造待签名header
     *
     * @param headers 待签名header
     * @return 待签名header名列表
     */
    protected String signedHeaders(Map<String, String> headers) {
        // Keys are sorted in their original case, and the list keeps that order. {host,
        // X-Acs-Date} gives x-acs-date;host, because upper-case letters sort first.
        String[] keys = headers.keySet().toArray(new String[headers.size()]);
        Arrays.sort(keys);
        List<String> canonicalizedKeys = new ArrayList<String>();
        Map<String, String> valueMap = new HashMap<String, String>();
        for (String key : keys) {
            String lowerKey = key.toLowerCase();
            // Only x-acs-* headers, host and content-type are signed; every other header is left
            // out of both the list and the header lines.
            if (lowerKey.startsWith("x-acs-") || lowerKey.equals("host")
                    || lowerKey.equals("content-type")) {
                // Two keys that differ only by case collapse to one entry.
                if (!canonicalizedKeys.contains(lowerKey)) {
                    canonicalizedKeys.add(lowerKey);
                }
                valueMap.put(lowerKey, !StringUtils.isEmpty(headers.get(key)) ?
                        headers.get(key).trim() : null);
            }
        }
        keys = canonicalizedKeys.toArray(new String[canonicalizedKeys.size()]);
        // Names are joined with ';'. If no header qualifies, the result is empty, which
        // canonicalHeaders treats as nothing to sign.
        return StringUtils.join(Arrays.asList(keys), HEADER_SPLIT);
    }

    /**
     * 刷新指定的签名参数
     *
     * @param request 请求
     */
    @Override
    public void refreshSignParameters(CommonRequest request) {
        Map<String, String> headers = request.getHeadParameters();
        // Writes into the map returned by getHeadParameters. This must run before
        // composeStringToSign so the new date and nonce are covered by the signature.
        headers.put(HEADER_DATE, DateUtil.formatIso8601Date(new Date()));
        headers.put(HEADER_NONCE, StringUtil.getUniqueNonce());
    }

    /**
     * 置签名值
     *
     * @param request   Ascm请求
     * @param signature 签名值
     */
    @Override
    public void setAuthorization(CommonRequest request, String signature) {
        request.putHeadParameter(AUTHORIZATION, genAuthorization(request, signature));
    }

    /**
     * 生成签名参数
     */
    @Override
    public String genAuthorization(CommonRequest request, String signature) {
        // With signer X, key id K, signed list host;x-acs-date and signature S, this gives ACS3-X
        // Credential=K,SignedHeaders=host;x-acs-date,Signature=S. getSignedHeaders is only set
        // once composeStringToSign has run.
        return new StringBuilder().append("ACS3-").append(request.getSigner().getSignerName()).append(SPACE)
                .append(AUTH_CREDENTIAL).append(EQS)
                .append(request.getAccessKeyId()).append(COMMA).append(AUTH_SIGNEDHEADERS).append(EQS)
                .append(request.getSignedHeaders()).append(COMMA).append(AUTH_SIGNATURE).append(EQS).append(signature)
                .toString();
    }


    /**
     * 获取Body中参数
     *
     * @return Map
     */
    @Override
    public Map getBodyParams(CommonRequest request) {
        return request.getBodyParameters();
    }

    /**
     * 获取签名密钥
     */
    @Override
    public String getSignAccessKeySecret(CommonRequest request) {
        return request.getAccessKeySecret();
    }

    /**
     * 加签
     *
     * @param request Ascm请求
     */
    @Override
    public void sign(CommonRequest request) {
        // Signs with the plain secret, with no suffix added, and hex-encodes the raw signature
        // bytes.
        byte[] sign = request.getSigner().sign(request.getStrToSign(), getSignAccessKeySecret(request));
        String signature = StringUtil.hexEncode(sign);
        setAuthorization(request, signature);
    }

    /**
     * 获取请求参数，并处理成标准化的查询参数字符串
     *
     * @return 标准化的查询参数字符串
     */
    @Override
    public String getUrlParams(CommonRequest request) throws ASClientException {
        Map<String, String> queryParam = request.getQueryParameters();
        // The URL query is built separately from the canonical query: here raw keys are sorted
        // before encoding, and empty values are reduced to key=.
        return getCanonicalizedResource(queryParam);
    }

    private String getCanonicalizedResource(Map<String, String> query) {
        if (query == null || query.size() == 0) {
            return "";
        }
        String[] keys = query.keySet().toArray(new String[query.size()]);
        Arrays.sort(keys);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < keys.length; i++) {
            sb.append(Signer.percentEncode(keys[i]));
            sb.append("=");
            // Null or empty values still emit key= with nothing after it.
            if (!StringUtils.isEmpty(query.get(keys[i]))) {
                sb.append(Signer.percentEncode(query.get(keys[i])));
            }
            sb.append("&");
        }
        // Strips the trailing '&': for plain names, {b=2, a=} becomes a=&b=2.
        return sb.length() > 0 ? sb.deleteCharAt(sb.length() - 1)
                .toString() : "";
    }

    /**
     * Fills bracketed placeholders: /users/[id] with {id=7} becomes /users/7. Every occurrence of
     * each placeholder is replaced, and placeholders with no entry stay as written.
     */
    public static String replaceOccupiedParameters(String url, Map<String, String> paths) {
        String result = url;
        for (Iterator<Map.Entry<String, String>> it = paths.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, String> entry = it.next();
            String key = entry.getKey();
            String value = entry.getValue();
            String target = "[" + key + "]";
            result = result.replace(target, value);
        }
        return result;
    }
}
