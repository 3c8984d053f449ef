/*
 * Sends JSON POST requests to paths under a base URL and decodes each JSON response into a
 * caller-chosen type, using one shared Ktor client with Jackson for both directions.
 */
package i2.f2.client

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.features.json.JacksonSerializer
import io.ktor.client.features.json.JsonFeature
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod

/**
 * Subclasses build calls on the protected post helper.
 */
open class Client(
    baseUrl: String,
) {
    protected val baseUrl: String = baseUrl
    protected val httpClient = HttpClient(CIO) {
        install(JsonFeature) {
            serializer = JacksonSerializer {
                // Response fields with no matching Kotlin property are ignored rather than failing
                // decoding.
                configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false)
                registerKotlinModule()
                propertyNamingStrategy = PropertyNamingStrategies.LOWER_CAMEL_CASE
            }
        }
    }

    /**
     * Inline with a reified T so the receive call knows the target type at runtime.
     */
    protected suspend inline fun <reified T : Any> post(path: String, jsonBody: Any): T {
        val statement = HttpStatement(HttpRequestBuilder().apply {
            method = HttpMethod.Post
            url("$baseUrl/$path")
            header("Content-Type", ContentType.Application.Json)
            body = jsonBody
        }, httpClient)
        // Executes the request and deserializes the response body into T through the JSON feature.
        return statement.receive()
    }
}
