/*
 * Builds a new PlexAwareDataSource on every call, creating one delegate from each of the four
 * factories and passing along the same rangeFetch check, which that source asks again on each
 * open.
 */
package com.quaralia.app.player

import androidx.media3.datasource.DataSource

internal class PlexAwareFactory(
    private val normal: DataSource.Factory,
    private val plex: DataSource.Factory,
    private val transcode: DataSource.Factory,
    private val range: DataSource.Factory,
    private val rangeFetch: () -> Boolean,
) : DataSource.Factory {
    override fun createDataSource(): DataSource = PlexAwareDataSource(
        normal.createDataSource(),
        plex.createDataSource(),
        transcode.createDataSource(),
        range.createDataSource(),
        rangeFetch,
    )
}
