/*
 * Wraps a SearchAiDetectorRequestData payload under its single property, ai_search.
 */
package com.melsalix.httpapi.body.webra2

class SearchAiDetectorRequest (
    val ai_search: SearchAiDetectorRequestData
)
