/*
 * Builds RPC-style signatures in which all signing data travels as parameters.
 * refreshSignParameters adds timestamp, method, version, nonce and key id to the body parameters.
 * composeStringToSign merges body and query parameters, expands list values into numbered keys,
 * renders nested maps and lists as text, then sorts and percent-encodes the pairs. The joined
 * result is wrapped with the HTTP method and the encoded root path. sign signs the request's
 * string to sign with the secret plus '&' and stores the result in a Signature header, and for
 * GET, getUrlParams reuses the same canonicalized string as the URL query.
 */
package com.aliyun.asapi.sign.composer;

import com.aliyun.asapi.HttpMethod;
import com.aliyun.asapi.exception.ASClientException;
import com.aliyun.asapi.request.CommonRequest;
import com.aliyun.asapi.sign.SignatureVersion;
import com.aliyun.asapi.sign.Signer;
import com.aliyun.asapi.util.CollectionUtils;
import com.aliyun.asapi.util.DateUtil;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

public class RpcSignatureComposer implements ISignatureComposer {

    /**
     * Joins the parts of the string to sign, and is also appended to the secret to form the
     * signing key.
     */
    public static final String SEPARATOR = "&";

    public static final String SIGNATURE = "Signature";

    /**
     * 刷新指定的签名参数
     *
     * @param request 请求
     */
    @Override
    public void refreshSignParameters(CommonRequest request) {
        Map<String, Object> bodyParams = request.getBodyParameters();
        // Timestamp and nonce change on each call, so this must run before composeStringToSign for
        // them to be covered by the signature.
        bodyParams.put("Timestamp", DateUtil.formatIso8601Date(new Date()));
        bodyParams.put("SignatureMethod", request.getSigner().getSignerName());
        bodyParams.put("SignatureVersion", SignatureVersion.V2_1.getVersion());
        bodyParams.put("SignatureNonce", UUID.randomUUID().toString());
        bodyParams.put("AccessKeyId", request.getAccessKeyId());

        request.putBodyParameters(bodyParams);
    }

    /**
     * 生成签名参数
     */
    @Override
    public String genAuthorization(CommonRequest request, String signature) {
        // The RPC form carries the bare signature, with no credential prefix.
        return signature;
    }

    /**
     * 置签名值
     *
     * @param request   Ascm请求
     * @param signature 签名值
     */
    @Override
    public void setAuthorization(CommonRequest request, String signature) {
        request.putHeadParameter(SIGNATURE, genAuthorization(request, signature));
    }

    /**
     * 获取签名密钥，部分签名算法密钥包含了特定符号
     */
    @Override
    public String getSignAccessKeySecret(CommonRequest request) {
        // A secret S gives the signing key S&.
        return request.getAccessKeySecret() + SEPARATOR;
    }

    /**
     * 加签
     *
     * @param request Ascm请求
     */
    @Override
    public void sign(CommonRequest request) {
        // signString returns text, so no separate hex step is applied here.
        String signature = request.getSigner().signString(request.getStrToSign(), getSignAccessKeySecret(request));
        setAuthorization(request, signature);
    }

    /**
     * 构造待签名字符串
     *
     * @param request 待请求的请求体
     * @return 待签名字符串
     */
    @Override
    public String composeStringToSign(CommonRequest request)
    throws ASClientException {
        StringBuilder stringToSign = new StringBuilder();
        try {
            String canonicalized = getCanonicalizedString(request);
            // The result is METHOD&enc(/)&enc(canonical), as in GET&enc(/)&enc(a=1&b=2). The
            // canonical string passes through percentEncode again as a whole, including its & and
            // = separators.
            stringToSign.append(request.getHttpMethod().name()).append(SEPARATOR);
            stringToSign.append(Signer.percentEncode("/"))
                    .append(SEPARATOR);
            stringToSign.append(Signer.percentEncode(canonicalized));
        } catch (ASClientException e) {
            throw e;
        } catch (Throwable t) {
            throw new ASClientException(t.getMessage(), t, null);
        }
        return stringToSign.toString();
    }

    @Override
    public Map getBodyParams(CommonRequest request) {
        Map<String, Object> params = request.getBodyParameters();
        // Copied so the merge leaves the request's map alone; query values override body values
        // that share a key.
        Map<String, Object> mergedParams = new HashMap<>(params);
        mergedParams.putAll(request.getQueryParameters());
        return mergedParams;
    }

    private String getCanonicalizedString(CommonRequest request)
    throws ASClientException {
        Map params = getBodyParams(request);
        // preNormalizeParams expands lists and renders values as text, so normalizeParams then
        // only sorts and encodes strings.
        List<Object[]> normalized = normalizeParams(preNormalizeParams(params, RpcSignatureComposer::paramToStr));
        return canonicalized(normalized);
    }

    /**
     * 获取请求参数，并处理成标准化的查询参数字符串
     *
     * @return 标准化的查询参数字符串
     */
    @Override
    public String getUrlParams(CommonRequest request) throws ASClientException {
        // Only GET puts the canonicalized parameters into the URL; other methods get an empty
        // query.
        if (HttpMethod.GET.equals(request.getHttpMethod())) {
            return getCanonicalizedString(request);
        } else {
            return "";
        }
    }

    /**
     * Expects at least one pair. Each pair is prefixed with '&' and the first character is then
     * dropped, so [[a,1],[b,2]] gives a=1&b=2.
     */
    public static String canonicalized(List<Object[]> params) {
        StringBuilder canonicalizedQueryString = new StringBuilder();
        try {
            for (Object[] param : params) {
                canonicalizedQueryString.append("&")
                        .append(param[0]) //key
                        .append("=")
                        .append(param[1]); //value
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //入参时候面已经加&，这里截掉一个&
        return canonicalizedQueryString.toString().substring(1);
    }

    public static List<Object[]> normalizeParams(Map<String, Object> params, Function<Object, String> vh)
    throws ASClientException {
        List<Object[]> result = new ArrayList<>();
        String[] sortedKeys = params.keySet().toArray(new String[]{});
        // Sorting uses plain string order on the raw keys, so Tag.10 sorts before Tag.2.
        Arrays.sort(sortedKeys);
        try {
            for (String key : sortedKeys) {
                if (params.get(key) instanceof List) {
                    List arr = (List) params.get(key);
                    // idx counts only kept items, so numbering stays contiguous: [x, null, y]
                    // under key T gives T.1=x and T.2=y.
                    int idx = 0;
                    for (int i = 0; i < arr.size(); i++) {
                        String itemValue = vh.apply(arr.get(i));
                        // 对于空值的参数,不参与签名
                        if (null != itemValue) {
                            Object[] paramArr = new Object[2];
                            paramArr[0] = Signer.percentEncode(key + "." + (idx + 1));
                            paramArr[1] = Signer.percentEncode(itemValue);
                            result.add(paramArr);
                            idx++;
                        }
                    }
                } else {
                    String itemValue = vh.apply(params.get(key));
                    if (null != itemValue) {
                        Object[] paramArr = new Object[2];
                        paramArr[0] = Signer.percentEncode(key);
                        paramArr[1] = Signer.percentEncode(itemValue);
                        result.add(paramArr);
                    }
                }
            }
            return result;
        } catch (Exception e) {
            String error = "normalizeParams： Failed to normalize params" + e.getMessage();
            // Any failure inside the loop, including one from the value function, is reported as
            // ASClientException.
            throw new ASClientException(error, e.getMessage());
        }
    }

    /**
     * Turns a value into its signed text. Null stays null so callers drop it, maps and lists
     * become quoted JSON-like text, the listed scalar types use toString, and any other type
     * throws.
     */
    public static String paramToStr(Object value) {
        if (null == value) {
            return null;
        }
        if (value instanceof Map) {
            // Keys are sorted and null entries skipped, and the trailing comma is removed only if
            // something was written. {b=1, a=x, c=null} becomes {"a":"x","b":"1"}, and an empty
            // map gives {}.
            Map<String, Object> obj = (Map<String, Object>) value;
            StringBuilder result = new StringBuilder("{");
            if (!CollectionUtils.isEmpty(obj)) {
                String[] keys = obj.keySet().toArray(new String[]{});
                // 对key进行排序
                Arrays.sort(keys);
                boolean isExisted = false;
                for (String key : keys) {
                    String itemValue = paramToStr(obj.get(key));
                    // 对于空值的参数，不参与签名
                    if (null != itemValue) {
                        result.append("\"" + key + "\"" + ":" + "\"" + itemValue + "\",");
                        isExisted = true;
                    }
                }
                if (isExisted) {
                    result.delete(result.length() - 1, result.length());
                }

            }
            result.append("}");
            return result.toString();
        } else if (value instanceof List) {
            List arr = (List) value;
            // Items keep list order and are each quoted: [x, 2] becomes ["x","2"], and an empty
            // list gives [].
            StringBuilder result = new StringBuilder("[");
            if (!CollectionUtils.isEmpty(arr)) {
                boolean isExisted = false;
                for (Object v : arr) {
                    String itemValue = paramToStr(paramToStr(v));
                    // 对于空值的参数，不参与签名
                    if (null != itemValue) {
                        result.append("\"" + itemValue + "\",");
                        isExisted = true;
                    }
                }
                if (isExisted) {
                    result.delete(result.length() - 1, result.length());
                }
            }
            result.append("]");
            return result.toString();
        } else if (value instanceof String) {
            return value.toString();
        } else if (value instanceof Integer) {
            return value.toString();
        } else if (value instanceof Long) {
            return value.toString();
        } else if (value instanceof Boolean) {
            return value.toString();
        } else if (value instanceof Double) {
            return value.toString();
        } else if (value instanceof Float) {
            return value.toString();
        } else if (value instanceof BigDecimal) {
            return value.toString();
        } else if (value instanceof BigInteger) {
            return value.toString();
        } else if (value instanceof Enum) {
            return value.toString();
        } else {
            // Types outside the listed ones, such as Date, are rejected rather than signed.
            String error = "NOT SUPPORT parameter type " + value.getClass().getSimpleName();
            throw new RuntimeException(error);
        }
    }

    /**
     * normalizeParams
     */
    public static List<Object[]> normalizeParams(Map<String, Object> params)
    throws ASClientException {
        // Uses toString for values, so maps and lists get no special rendering.
        return normalizeParams(params, Object::toString);
    }

    /**
     * Returns a new map and leaves the input as it is. Null list items and null scalar values are
     * omitted.
     */
    public static Map<String, Object> preNormalizeParams(Map<String, Object> params, Function<Object, String> vh) {
        Map<String, Object> normalize = new HashMap<>(params.size());
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            Object value = entry.getValue();
            String key = entry.getKey();
            if (value instanceof List) {
                List arr = (List) value;
                int idx = 0;
                for (int i = 0; i < arr.size(); i++) {
                    String itemValue = vh.apply(arr.get(i));
                    // 对于空值的参数,不参与签名
                    if (null != itemValue) {
                        // Tags=[a, b] becomes Tags.1=a and Tags.2=b, with numbering that skips
                        // dropped items.
                        normalize.put(key + "." + (idx + 1), itemValue);
                        idx++;
                    }
                }

            } else {
                String itemValue = vh.apply(value);
                if (null != itemValue) {
                    normalize.put(key, itemValue);
                }
            }
        }
        return normalize;
    }
}
