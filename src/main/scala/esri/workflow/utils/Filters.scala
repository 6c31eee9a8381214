/*
 * Registers the injected CORS filter as the application's only HTTP filter.
 */
package esri.workflow.utils

import javax.inject.Inject

import play.api.http.DefaultHttpFilters
import play.filters.cors.CORSFilter

/**
 * Further filters go in the constructor argument list beside corsFilter.
 */
class Filters @Inject()(corsFilter: CORSFilter) extends DefaultHttpFilters(corsFilter)
