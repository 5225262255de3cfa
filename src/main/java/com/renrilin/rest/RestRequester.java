package com.renrilin.rest;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.http.HttpClientFactory;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.net.BasicAuthUtils;
import com.renrilin.net.EndpointLoginAuthenticator;
import com.renrilin.net.proxy.ProxyAddressOrDirect;
import com.renrilin.net.proxy.pac.ProxyAutoConfigEvaluator;
import com.renrilin.rest.jackson.JsonSerializerDeserializer;
import com.renrilin.user.IRestRequestIdentity;
import com.renrilin.user.IUsernamed;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.net.HostAndPort;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;

import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.MediaType;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * A utility for building and executing HTTP/REST requests.
 */
public class RestRequester {
	
	private static final Logger log = LoggerFactory.getLogger(RestRequester.class);

	public static final String DEFAULT_PASSWORD = "asdfasdf";

	private static final long NO_TIMEOUT = 0;
	public static final long DEFAULT_TIMEOUT_MILLIS = 60000;

	private final String urlPrefix;
	private final String apiPrefix;
	private final List<ProxyAddressOrDirect> proxyAddresses;
	private final Optional<Path> proxyAutoConfigFile;
	private final boolean defaultToBasicAuth;
	private final String defaultUsername;
	private final String defaultPassword;
	private final long timeoutMillis;
	private final boolean verifySsl;
	private final Optional<Collection<String>> whitelistedSslCertFingerprints;
	private final RequestAuthProvider requestAuthProvider;
	private final IRestSerializerDeserializer serializerDeserializer;
	private final HttpClientFactory httpClientFactory;
	private final ProxyAutoConfigEvaluator proxyAutoConfigEvaluator;

	private enum HttpMethod {
		GET, POST, PUT, DELETE, HEAD, PATCH, OPTIONS
	}

	/**
	 * Create a new RestRequester with data stored on the builder.
	 * <p>
	 * Note: Use {@link RestRequester.RestRequesterBuilder#build()} directly, or one of the localhost factories, e.g.
	 * {@link RestRequester#newBuilder()}{@link RestRequesterBuilder#toSecureLocalhost(int) .toSecureLocalHost(9000)}.
	 */
	protected RestRequester(RestRequesterBuilder builder) {
		// The default username and password may stay null here. They are only read when a
		// basic-auth request executes.
		urlPrefix = Objects.requireNonNull(builder.urlPrefix);
		apiPrefix = Objects.requireNonNull(builder.apiPrefix);
		proxyAddresses = Objects.requireNonNull(builder.proxyAddresses);
		proxyAutoConfigFile = Objects.requireNonNull(builder.proxyAutoConfigFile);
		defaultToBasicAuth = builder.defaultToBasicAuth;
		defaultUsername = builder.defaultUsername;
		defaultPassword = builder.defaultPassword;
		timeoutMillis = builder.timeoutMillis;
		verifySsl = builder.verifySsl;
		whitelistedSslCertFingerprints = builder.whitelistedSslCertFingerprints;
		requestAuthProvider = Objects.requireNonNull(builder.requestAuthProvider);
		serializerDeserializer = Objects.requireNonNull(builder.serializerDeserializer);
		httpClientFactory = Objects.requireNonNull(builder.httpClientFactory);
		proxyAutoConfigEvaluator = Objects.requireNonNull(builder.proxyAutoConfigEvaluator);
	}

	/**
	 * Create a new {@link RestRequesterBuilder builder}
	 */
	public static RestRequesterBuilder newBuilder() {
		return new RestRequesterBuilder(); 
	}

	/**
	 * A builder for a new {@link RestRequester}.
	 */
	public static class RestRequesterBuilder {

		private String urlPrefix;
		private String apiPrefix = "";
		private List<ProxyAddressOrDirect> proxyAddresses = ImmutableList.of();
		private Optional<Path> proxyAutoConfigFile = Optional.empty();
		private boolean defaultToBasicAuth = true;
		private String defaultUsername;
		private String defaultPassword;
		private long timeoutMillis = DEFAULT_TIMEOUT_MILLIS;
		private boolean verifySsl = true;
		private Optional<Collection<String>> whitelistedSslCertFingerprints = Optional.empty();
		private RequestAuthProvider requestAuthProvider = (builder, request) -> {};
		private IRestSerializerDeserializer serializerDeserializer = new JsonSerializerDeserializer();
		private HttpClientFactory httpClientFactory = new HttpClientFactory();
		private ProxyAutoConfigEvaluator proxyAutoConfigEvaluator = new ProxyAutoConfigEvaluator();

		protected RestRequesterBuilder() {}

		/**
		 * Copies every field, so as() and using() change only what they set afterwards.
		 */
		private RestRequesterBuilder(RestRequester restRequester) {
			urlPrefix = restRequester.urlPrefix;
			apiPrefix = restRequester.apiPrefix;
			proxyAddresses = restRequester.proxyAddresses;
			proxyAutoConfigFile = restRequester.proxyAutoConfigFile;
			defaultToBasicAuth = restRequester.defaultToBasicAuth;
			defaultUsername = restRequester.defaultUsername;
			defaultPassword = restRequester.defaultPassword;
			timeoutMillis = restRequester.timeoutMillis;
			verifySsl = restRequester.verifySsl;
			whitelistedSslCertFingerprints = restRequester.whitelistedSslCertFingerprints;
			requestAuthProvider = restRequester.requestAuthProvider;
			serializerDeserializer = restRequester.serializerDeserializer;
			httpClientFactory = restRequester.httpClientFactory;
			proxyAutoConfigEvaluator = restRequester.proxyAutoConfigEvaluator;
		}

		public RestRequesterBuilder toSecureLocalhost(int port) {
			return toLocalhost("https", port);
		}

		public RestRequesterBuilder toNonSecureLocalhost(int port) {
			return toLocalhost("http", port);
		}

		private RestRequesterBuilder toLocalhost(String protocol, int port) {
			urlPrefix = constructUrlPrefix(protocol, "localhost", port, "");
			defaultUsername = "admin";
			defaultPassword = "admin";
			return this;
		}

		public RestRequesterBuilder urlPrefix(String urlPrefix) {
			this.urlPrefix = Objects.requireNonNull(urlPrefix); 
			return this;
		}

		public RestRequesterBuilder apiPrefix(String apiPrefix) {
			this.apiPrefix = Objects.requireNonNull(apiPrefix);
			return this;
		}

		public RestRequesterBuilder proxyAddresses(Collection<ProxyAddressOrDirect> proxyAddresses) {
			this.proxyAddresses = ImmutableList.copyOf(proxyAddresses); 
			return this;
		}

		public RestRequesterBuilder proxyAutoConfigFile(Path proxyAutoConfigFile) {
			this.proxyAutoConfigFile = Optional.ofNullable(proxyAutoConfigFile); 
			return this;
		}

		public RestRequesterBuilder defaultUsername(String defaultUsername) {
			this.defaultUsername = Objects.requireNonNull(defaultUsername);
			return this;
		}

		public RestRequesterBuilder defaultPassword(String defaultPassword) {
			this.defaultPassword = Objects.requireNonNull(defaultPassword);
			return this;
		}

		public RestRequesterBuilder skipDefaultBasicAuth() {
			defaultToBasicAuth = false;
			return this;
		}

		public RestRequesterBuilder neverTimeout() {
			return timeoutMillis(NO_TIMEOUT);
		}

		public RestRequesterBuilder timeoutMillis(long timeoutMillis) {
			this.timeoutMillis = timeoutMillis; 
			return this;
		}

		/**
		 * Supplying a provider also turns off default basic auth, so new RequestBuilders start
		 * with this provider. skipDefaultBasicAuth() alone leaves the no-op provider, and requests
		 * go out without authentication.
		 */
		public RestRequesterBuilder authProvider(RequestAuthProvider requestAuthProvider) {
			defaultToBasicAuth = false;
			this.requestAuthProvider = requestAuthProvider;
			return this;
		}

		/**
		 * Prevent the https client from requiring SSL certs be valid, DO NOT USE this in production.  This will
		 * leave your software open to man in the middle attacks.
		 * */
		public RestRequesterBuilder doNotVerifySsl() {
			verifySsl = false;
			return this;
		}

		public RestRequesterBuilder whitelistSslCertFingerprints(Collection<String> fingerprints) {
			whitelistedSslCertFingerprints = Optional.of(fingerprints);
			return this;
		}

		public RestRequesterBuilder usingJson() { return serializerDeserializer(new JsonSerializerDeserializer()); }

		public RestRequesterBuilder serializerDeserializer(IRestSerializerDeserializer serializerDeserializer) {
			this.serializerDeserializer = Objects.requireNonNull(serializerDeserializer);
			return this;
		}

		RestRequesterBuilder httpClientFactory(HttpClientFactory httpClientFactory) {
			this.httpClientFactory = httpClientFactory;
			return this;
		}

		RestRequesterBuilder proxyAutoConfigEvaluator(ProxyAutoConfigEvaluator proxyAutoConfigEvaluator) {
			this.proxyAutoConfigEvaluator = proxyAutoConfigEvaluator;
			return this;
		}

		public RestRequester build() {
			// Explicit proxy addresses and a PAC file exclude each other. Which one is used is
			// decided in getProxyAddresses.
			if (!proxyAddresses.isEmpty() && proxyAutoConfigFile.isPresent()) {
				throw new IllegalStateException("Proxy addresses and a PAC file cannot both be specified");
			}
			return new RestRequester(this);
		}

		private static String constructUrlPrefix(String protocol, String host, int port, String file) {
			try {
			    return new URL(protocol, host, port, file).toExternalForm();
			} catch (MalformedURLException e) {
                throw new DebugRuntimeException("Unable to construct url prefix; protocol={}, host={}, port={}, file={}",
                                                protocol, host, port, file, e);
			}
		}
	}

	@FunctionalInterface
	private interface ProxyAwareRestRequester {
		RestHttpResponse makeRequest(ProxyAddressOrDirect proxy) throws IOException;
	}

	@FunctionalInterface
	public interface RequestAuthProvider {
		void addAuthentication(RequestBuilder builder, HttpUriRequest request);
	}

	/**
	 * Returns a new requester that differs only in its default credentials. This requester is left
	 * unchanged, and both share the same client factory, serializer and PAC evaluator.
	 */
	public RestRequester as(String username, String password) {
		return new RestRequesterBuilder(this)
				.defaultUsername(username)
				.defaultPassword(password)
				.build();
	}

	public RestRequester usingJson() { return using(new JsonSerializerDeserializer()); }

	private RestRequester using(IRestSerializerDeserializer serializerDeserializer) {
		return new RestRequesterBuilder(this)
				.serializerDeserializer(serializerDeserializer)
				.build();
	}

	/**
	 * Allows whitelisting self-signed SSL cert.
	 * */
	private HttpClientFactory.SslValidationStrategy getSslStrategy(boolean sslVerify) {
		if (!sslVerify) {
			return HttpClientFactory.SslValidationStrategy.noValidation();
		}
		return whitelistedSslCertFingerprints.map(HttpClientFactory.SslValidationStrategy::whitelist)
				.orElseGet(HttpClientFactory.SslValidationStrategy::standard);
	}

	protected RestHttpResponse makeRequest(HttpUriRequest request, boolean allowRedirects, boolean sslVerify, IRestSerializerDeserializer serializerDeserializer) {
		int timeoutMillisAsInt = (int) timeoutMillis; //NOSONAR
		HttpClientFactory.SslValidationStrategy sslStrategy = getSslStrategy(sslVerify);
		List<ProxyAddressOrDirect> proxyAddressOrDirects = getProxyAddresses(request);
		// Each attempt builds its own client with the chosen proxy and closes it when the attempt
		// ends. The response object is created while the client is still open.
		ProxyAwareRestRequester requester = proxyAddressOrDirect -> {
			Optional<HostAndPort> proxyAddress = proxyAddressOrDirect.getProxyAddress();
			proxyAddress.ifPresent(proxyHostAndPort -> log.debug("Making call to {} with proxy={}", request.getURI(), proxyHostAndPort));
			// The same int value goes into both timeout arguments.
			try (CloseableHttpClient client = httpClientFactory.buildHttpClient(timeoutMillisAsInt, timeoutMillisAsInt, allowRedirects, sslStrategy, proxyAddress)) {
				return new RestHttpResponse(client.execute(request), serializerDeserializer);
			}
		};
		// Every entry but the last is tried in order, and an IOException only moves on to the
		// next. The last is tried apart so its failure becomes a RequestFailedException. With
		// [proxyA, proxyB, direct], a failure on A is logged and B is tried, and a failure on
		// direct is thrown. Runtime exceptions are not caught and stop the loop at once. The list
		// from getProxyAddresses is never empty, so size() - 1 is at least 0.
		for (ProxyAddressOrDirect proxy : proxyAddressOrDirects.subList(0, proxyAddressOrDirects.size() - 1)) {
			try {
				return requester.makeRequest(proxy);
			} catch (IOException e) {
				log.infoWithDebugStack("Unable to make request to {} using proxy address {}, trying the next proxy", e, request.getURI(), proxy);
			}
		}
		try {
			return requester.makeRequest(proxyAddressOrDirects.get(proxyAddressOrDirects.size() - 1));
		} catch (IOException e) {
			throw new RequestFailedException("Failed to execute HTTP request {}", request, e);
		}
	}

	/**
	 * Explicit proxy addresses win, then the PAC file, then a direct connection. The PAC file is
	 * evaluated again for every request, against that request's full URL and host. A PAC result
	 * with no entries falls back to a single direct entry, so callers always get at least one
	 * element.
	 */
	private List<ProxyAddressOrDirect> getProxyAddresses(HttpUriRequest request) {
		if (!proxyAddresses.isEmpty()) {
			return proxyAddresses;
		}
		if (proxyAutoConfigFile.isPresent()) {
			Path pacFile = proxyAutoConfigFile.get();
			URI uri = request.getURI();
			String url = uri.toString();
			String host = uri.getHost();
			List<ProxyAddressOrDirect> proxies = proxyAutoConfigEvaluator.getProxies(pacFile, url, host);
			if (proxies.isEmpty()) {
				return ImmutableList.of(ProxyAddressOrDirect.direct());
			} else {
				return proxies;
			}
		} else {
			return ImmutableList.of(ProxyAddressOrDirect.direct());
		}
	}

	/**
	 * Create a new RequestBuilder for the given HTTP method.
	 * 
	 * @param method The HTTP method we are going to use
	 * @param relativeUrl The URL from which we will build the full URL to call
	 * @return A new RequestBuilder object.
	 */
	private RequestBuilder forMethod(HttpMethod method, String relativeUrl) {
		String completedRelativeUrl = getCompleteRelativeUrl(relativeUrl);
		return new RequestBuilder(method, completedRelativeUrl, this);
	}

	private String getCompleteRelativeUrl(String url) {
		if (apiPrefix.isEmpty()) {
			return url;
		}

		if (url.startsWith("/")) {
			// Remove any preceding '/' char
			// Note: Can use substring(1) because we know the string length is at least 1
			url = url.substring(1);
		}

		return apiPrefix + "/" + url;
	}

	/**
	 * Create a new RequestBuilder with the given URL and GET HTTP requestMethod
	 * @param relativeUrl The URL from which we will build the full URL to call
	 * @return A new RequestBuilder object.
	 */
	public RequestBuilder get(String relativeUrl) {
		return forMethod(HttpMethod.GET, relativeUrl);
	}

	/**
	 * Create a new RequestBuilder with the given URL and PATCH HTTP requestMethod
	 * @param relativeUrl The URL from which we will build the full URL to call
	 * @return A new RequestBuilder object.
	 */
	public RequestBuilder patch(String relativeUrl) {
		return forMethod(HttpMethod.PATCH, relativeUrl);
	}

	/**
	 * Create a new RequestBuilder with the given URL and PUT HTTP requestMethod
	 * @param relativeUrl The URL from which we will build the full URL to call
	 * @return A new RequestBuilder object.
	 */
	public RequestBuilder put(String relativeUrl) {
		return forMethod(HttpMethod.PUT, relativeUrl);
	}

	/**
	 * Create a new RequestBuilder with the given URL and POST HTTP requestMethod
	 * @param relativeUrl The URL from which we will build the full URL to call
	 * @return A new RequestBuilder object.
	 */
	public RequestBuilder post(String relativeUrl) {
		return forMethod(HttpMethod.POST, relativeUrl);
	}

	/**
	 * Create a new RequestBuilder with the given URL and DELETE HTTP requestMethod
	 * @param relativeUrl The URL from which we will build the full URL to call
	 * @return A new RequestBuilder object.
	 */
	public RequestBuilder delete(String relativeUrl) {
		return forMethod(HttpMethod.DELETE, relativeUrl);
	}

	/**
	 * Create a new RequestBuilder with the given URL and OPTIONS HTTP requestMethod
	 * @param relativeUrl The URL from which we will build the full URL to call
	 * @return A new RequestBuilder object.
	 */
	public RequestBuilder options(String relativeUrl) {
		return forMethod(HttpMethod.OPTIONS, relativeUrl);
	}

	/**
	 * A JSON-compatible builder for a request.
	 */
	public static class RequestBuilder {
		
		/**
		 * HEAD is in HttpMethod but not in this list, so the constructor rejects it.
		 */
		private static List<HttpMethod> supportedMethods = ImmutableList.of(
				HttpMethod.GET, HttpMethod.PUT, HttpMethod.PATCH, HttpMethod.POST, HttpMethod.DELETE, HttpMethod.OPTIONS);
		
		private HttpMethod requestMethod;
		private String relativeUrl;
		private Multimap<String, String> queryParameters = LinkedListMultimap.create();
		private Map<String, String> headers = new HashMap<>();
		private Object body = null;
		private MultipartEntityBuilder multipartBuilder = null;
		private RequestAuthProvider authProvider;
		private boolean allowRedirects = false;
		private RestRequester restRequester;

		private RequestBuilder(HttpMethod requestMethod, String relativeUrl, RestRequester restRequester) {
			Preconditions.checkArgument(supportedMethods.contains(requestMethod),
					"Unsupported request method %s - go add it to %s!",	requestMethod, RestRequester.class.getSimpleName());

			this.requestMethod = requestMethod;
			this.relativeUrl = relativeUrl;
			this.restRequester = restRequester;
			// Unless default basic auth was turned off, every request starts with basic auth using
			// the requester's defaults. Any later auth call on this builder replaces the provider,
			// and the last call wins.
			if (this.restRequester.defaultToBasicAuth) {
				basicAuth(null, null);
			} else {
				authProvider = restRequester.requestAuthProvider;
			}
		}

		/**
		 * The value is appended as is, with no encoding. For example,
		 * get("/users").pathParameter(42) gives "/users/42".
		 */
		public RequestBuilder pathParameter(String pathParameter) {
			relativeUrl = relativeUrl + "/" + pathParameter;
			return this;
		}

		public RequestBuilder pathParameter(Object pathParameter) {
			return pathParameter(pathParameter.toString());
		}

		/**
		 * Adds the body to the HTTP request.
		 * 
		 * @param body
		 *        Can be any type of object to include as the body of the
		 *        request. The object is serialized depending on the
		 *        configuration of the restRequestor Jackson is used by default
		 * @throws IllegalStateException
		 *         If the request method is a GET
		 * @throws IllegalStateException
		 *         If {@link #multipartPart(String, InputStream, String)} has already been called
		 */
		public RequestBuilder body(Object body) {
			// The same GET check is made in multipartPart, so a GET never carries an entity.
			if (requestMethod == HttpMethod.GET) {
				throw new IllegalStateException("GET requests don't have bodies.");
			}
			if (multipartBuilder != null) {
				throw new IllegalStateException("Attempted to combine JSON/XML/ETC body with multipart body");
			}
			this.body = body;
			return this;
		}

		/**
		 * @throws IllegalStateException
		 *         If the request method is a GET
		 * @throws IllegalStateException
		 *         If {@link #body(Object)} has already been called 
		 */
		private RequestBuilder multipartPart(String name, ContentBody contentBody) {
			if (requestMethod == HttpMethod.GET) {
				throw new IllegalStateException("GET requests don't have bodies.");
			}
			if (body != null) {
				throw new IllegalStateException("Attempted to combine JSON/XML/ETC body with multipart body");
			}
			// The multipart builder is created on the first part, and every later part is added to
			// the same entity in call order.
			if (multipartBuilder == null) {
				multipartBuilder = MultipartEntityBuilder.create();
			}
			multipartBuilder.addPart(name, contentBody);
			return this;
		}

		/**
		 * @throws IllegalStateException
		 *         If the request method is a GET
		 * @throws IllegalStateException
		 *         If {@link #body(Object)} has already been called 
		 */
		public RequestBuilder multipartPart(String name, InputStream contentBody, String fileName) {
			return multipartPart(name, new InputStreamBody(contentBody, fileName));
		}

		/**
		 * @throws IllegalStateException
		 *         If the request method is a GET
		 * @throws IllegalStateException
		 *         If {@link #body(Object)} has already been called 
		 */
		public RequestBuilder multipartPart(String name, String value) {
			return multipartPart(name, new StringBody(value, ContentType.TEXT_PLAIN));
		}

		/**
		 * @throws IllegalStateException
		 *         If the request method is a GET
		 * @throws IllegalStateException
		 *         If {@link #body(Object)} has already been called 
		 */
		public RequestBuilder multipartPart(String name, File file) {
			return multipartPart(name, new FileBody(file));
		}

		public RequestBuilder queryParameter(String key, String value) {
			queryParameters.put(key, value);
			return this;
		}

		public RequestBuilder queryParameter(String key, Object value) {
			return queryParameter(key, String.valueOf(value));
		}

		/**
		 * Drops every earlier value for the key, so the parameter appears exactly once.
		 */
		public RequestBuilder resetQueryParameter(String key, Object value) {
			queryParameters.removeAll(key);
			return queryParameter(key, value);
		}

		/**
		 * Headers are kept one value per name, so a second call with the same name overwrites the
		 * first. They are sent in no particular order.
		 */
		public RequestBuilder header(String key, String value) {
			// Is it safe to add a header that already exists? Maybe there's
			// hidden complications when calling addHeader() on the HttpMessage
			// and the same name/value pair already exists in the header list...
			// TODO: Investigate the implications of this and perhaps decide we should call removeHeaders() if the header already exists
			headers.put(key, value);
			return this;
		}

		/**
		 * This goes through header(), so a second cookie replaces the first rather than being
		 * added.
		 */
		public RequestBuilder cookie(javax.ws.rs.core.Cookie cookie) {
			final String headerValue = cookie.getName() + "=" + cookie.getValue();
			header("Cookie", headerValue);
			return this;
		}

		public RequestBuilder authProvider(RequestAuthProvider provider) {
			this.authProvider = Objects.requireNonNull(provider); 
			return this;
		}

		public RequestBuilder noAuthentication() {
			authProvider = (builder, request) -> { };
			return this;
		}

		/**
		 * Uses supplied or default username and password
		 * */
		public RequestBuilder basicAuth(String username, String password) {
			// Credentials are resolved when the request executes, not when this is called. A null
			// username takes both the requester's default username and default password and
			// ignores the password argument. A username with a null password uses
			// DEFAULT_PASSWORD.
			authProvider = (builder, request) -> {
			    String effectiveUserName;
			    String effectivePassword;
				if (username == null) {
				    effectiveUserName = restRequester.defaultUsername;
				    effectivePassword = restRequester.defaultPassword;
				} else {
				    effectiveUserName = username;
					effectivePassword = (password == null) ? DEFAULT_PASSWORD : password;
				}
				request.addHeader("Authorization",
						BasicAuthUtils.toAuthorizationHeader(effectiveUserName, effectivePassword));
			};
			return this;
		}
		
		/**
		 * Uses endpoint's authentication mechanism
		 */
		public RequestBuilder endpointAuth(final long computerGuid, final String loginKey, final Long authDate) {
			// A new authenticator is created and the header is computed for every execution of the
			// request.
			authProvider = (builder, request) -> {
				final EndpointLoginAuthenticator utils = new EndpointLoginAuthenticator();
				RestRequester.log.trace("Attempted to create a endpointToken.");
				request.addHeader("Authorization", utils.toAuthorizationHeader(computerGuid, loginKey, authDate));
			};
			return this;
		}
		
		public RequestBuilder username(String username) {
			// Null is rejected here because basicAuth(null, ...) would fall back to the
			// requester's default user.
			Objects.requireNonNull(username);
			basicAuth(username, null);
			return this;
		}
		
		public RequestBuilder as(IUsernamed user) {
			return username(user.getUsername());
		}
		
		/**
		 * Authenticate (via pre-built Authorization http header).
		 */
		public RequestBuilder as(IRestRequestIdentity identity) {
			// This puts the value into the headers map while the request is executing. It replaces
			// any Authorization set through header() and stays in the map for later executes of
			// this builder.
			authProvider = (builder, request) -> builder.header("Authorization", identity.httpAuthorizationHeader());
			return this;
		}
		
		/**
		 * Allows HTTP redirects if allowRedirects is true.  Default is to not allow redirects
		 * */
		public RequestBuilder allowRedirects(boolean allowRedirects) {
			this.allowRedirects = allowRedirects;
			return this;
		}

		/**
		 * Execute the request using this requester's default {@link IRestSerializerDeserializer}.
		 * */
		public RestHttpResponse execute() {
			return execute(restRequester.serializerDeserializer);
		}

		/**
		 * Builds and executes the REST operation.
		 * @return
		 *          A RestHttpResponse
		 */
		public RestHttpResponse execute(IRestSerializerDeserializer serializerDeserializer) {
			HttpUriRequest request;
			switch (requestMethod) {
			case DELETE:
				request = new HttpDelete(urlFromQueryParams(relativeUrl, queryParameters));
				break;
			case GET:
				request = new HttpGet(urlFromQueryParams(relativeUrl, queryParameters));
				break;
			case HEAD:
				request = new HttpHead(urlFromQueryParams(relativeUrl, queryParameters));
				break;
			case PATCH:
				HttpPatch patchRequest = new HttpPatch(urlFromQueryParams(relativeUrl, queryParameters));
				setEntity(patchRequest);
				request = patchRequest;
				break;
			case POST:
				HttpPost postRequest = new HttpPost(urlFromQueryParams(relativeUrl, queryParameters));
				setEntity(postRequest);
				request = postRequest;
				break;
			case PUT:
				HttpPut putRequest = new HttpPut(urlFromQueryParams(relativeUrl, queryParameters));
				setEntity(putRequest);
				request = putRequest;
				break;
			case OPTIONS:
				HttpOptions optionRequest = new HttpOptions(urlFromQueryParams(relativeUrl, queryParameters));
				request = optionRequest;
				break;
			default:
				throw new IllegalArgumentException("Unknown request method " + requestMethod);
			}

			// Auth runs before the header loop on purpose. as(IRestRequestIdentity) adds
			// Authorization to the headers map from inside addAuthentication, and that value only
			// reaches the request if the loop runs afterwards.
			authProvider.addAuthentication(this, request);
			
			for (Entry<String, String> entry : headers.entrySet()) {
				request.addHeader(entry.getKey(), entry.getValue());
			}
			// Accept is set last with setHeader, so it replaces any Accept given through header().
			// It always matches the serializer passed to execute.
			request.setHeader("Accept", serializerDeserializer.getMediaType().toString());
			
			return restRequester.makeRequest(request, allowRedirects, restRequester.verifySsl, serializerDeserializer);
		}

		/**
		 * Parameters keep insertion order and repeats, so id=1 then id=2 gives "?id=1&id=2". No
		 * '?' is added when there are none.
		 */
		private String urlFromQueryParams(String relativeUrl, Multimap<String, String> queryParameters) {
			List<NameValuePair> paramPairs = new ArrayList<>();
			StringBuilder stringBuilder = new StringBuilder(restRequester.urlPrefix);
			stringBuilder.append(relativeUrl);

			if (queryParameters != null && !queryParameters.isEmpty()) {
				for (Entry<String, String> param : queryParameters.entries()) {
					paramPairs.add(new BasicNameValuePair(param.getKey(), param.getValue()));
				}
				stringBuilder.append("?");
				stringBuilder.append(URLEncodedUtils.format(paramPairs, "UTF-8"));
			}

			return stringBuilder.toString();
		}

		/**
		 * A multipart body takes precedence. body() and multipartPart() refuse to be combined, so
		 * at most one of them is ever set.
		 */
		private void setEntity(HttpEntityEnclosingRequest request) {
			if (multipartBuilder != null) {
				request.setEntity(multipartBuilder.build());
			} else {
				addBody(request, body);
			}
		}

		/**
		 * The body is always serialized with the requester's own serializer. A serializer passed
		 * to execute(...) only decides Accept and how the response is read. A null body serializes
		 * to "", so POST, PUT and PATCH without body() still send an empty entity with a
		 * Content-Type.
		 */
		private void addBody(HttpEntityEnclosingRequest request, Object body) {
			String serializedBody = serializeBody(body, restRequester.serializerDeserializer);
			MediaType mediaType = restRequester.serializerDeserializer.getMediaType();

			StringEntity stringEntity;
			try {
				stringEntity = new StringEntity(serializedBody, ContentType.create(mediaType.toString(), StandardCharsets.UTF_8));
			} catch (UnsupportedCharsetException e) {
				throw new DebugRuntimeException("Unable to wrap data string in a StringEntity object!", e);
			}
			request.setEntity(stringEntity);
			request.setHeader("Content-Type", mediaType.toString());
		}

		public static String serializeBody(Object body, IRestSerializerDeserializer serializerDeserializer) {
			if (body == null) {
				return "";
			}

			try {
				return serializerDeserializer.serialize(body);
			} catch (IOException e) {
				throw new RequestFailedException("Unable to serialize body!", e);
			}
		}
		
		@Override
		public String toString() {
			final StringBuilder builder = new StringBuilder("RequestBuilder [");
			builder.append("requestMethod=");
			builder.append(requestMethod);
			builder.append(", relativeUrl=");
			builder.append(relativeUrl);
			builder.append(", queryParameters=");
			builder.append(queryParameters);
			builder.append(", headers=");
			builder.append(headers);
			builder.append(", body=");
			builder.append(body);
			builder.append(", multipartBuilder=");
			builder.append(multipartBuilder);
			builder.append(", allowRedirects=");
			builder.append(allowRedirects);
			builder.append("]");
			return builder.toString();
		}
	}

	public static class RequestFailedException extends DebugRuntimeException {
		
		private static final long serialVersionUID = -876785836588150649L;
		
		public RequestFailedException(String msg, Object... objects) {
			super(msg, objects);
		}
	}
}
