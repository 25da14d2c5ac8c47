/*
 * Runs Foursquare lookups off the main thread with AsyncTask and reports results to listeners on
 * the main thread. Each fetch first cancels the earlier explore and venue-search tasks, then
 * starts a task that calls FoursquareApi, optionally sorts the list in the background and passes
 * it to the listener in onPostExecute. Explore results are enriched with one tips request per
 * place before delivery. The client keeps the last task of each kind in fields so cancelTasks can
 * reach them.
 */
package com.we2.core.foursquare;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FoursquareClient {

    public interface VenuesListener {

        void onVenuesLoaded(List<Venue> venuesList);
    }

    public interface ExploreVenuesListener {

        void onVenuesLoaded(List<ExplorePlace> venuesList);
    }

    public interface TipsVenueListener {

        void onTipsVenueLoaded(List<Tip> tips);
    }

    private AsyncTask<Void, Void, List<Venue>> taskFetchVenues;
    private AsyncTask<Void, Void, List<ExplorePlace>> taskFetchExploreVenues;
    private AsyncTask<Void, Void, List<Tip>> taskFetchTipsVenue;
    private FoursquareApi foursquare;

    /**
     * Radio de busqueda en metros
     */
    private static final int RADIUS = 1000;

    /**
     * Cantidad de resultados
     */
    private static final int LIMIT = 20;

    public FoursquareClient(final Context context) {
        this.foursquare = new FoursquareApi(context);
    }

    public void fetchVenues(final Location location, final String query, final VenuesListener listener, final Comparator<Venue> comparator) {

        // Cancelling first means a slower earlier search cannot deliver its results after this
        // newer one.
        cancelTasks();

        taskFetchVenues = new AsyncTask<Void, Void, List<Venue>>() {

            @Override
            protected List<Venue> doInBackground(Void... params) {

                // Accuracy is truncated by the int cast, for example 12.7 meters becomes 12; -1
                // for radius leaves the radius out of the request.
                final List<Venue> venues = foursquare.fetchVenues(location.getLatitude(), location.getLongitude(), (int) location.getAccuracy(), query, -1);

                if (comparator != null) {
                    // Sorting happens on the background thread, so the comparator must not touch
                    // UI state.
                    Collections.sort(venues, comparator);
                }

                return venues;

            };

            @Override
            protected void onPostExecute(List<Venue> venues) {

                if (listener != null) {

                    listener.onVenuesLoaded(venues);
                }
            };
        };

        taskFetchVenues.execute();
    }

    public void fetchExploreVenues(final Location location, final String query, final ExploreVenuesListener listener,
            final Comparator<ExplorePlace> comparator) {

        cancelTasks();

        taskFetchExploreVenues = new AsyncTask<Void, Void, List<ExplorePlace>>() {

            @Override
            protected List<ExplorePlace> doInBackground(Void... params) {

                final List<ExplorePlace> venues = foursquare.fetchExploreVenues(location.getLatitude(), location.getLongitude(), (int) location.getAccuracy(),
                        query, RADIUS, LIMIT);

                if (comparator != null) {
                    Collections.sort(venues, comparator);
                }

                final List<ExplorePlace> venuesWithTips = new ArrayList<ExplorePlace>();

                // Tips are fetched one place at a time; with LIMIT 20 an explore call can make up
                // to 21 requests before the listener hears anything.
                for (ExplorePlace v : venues) {

                    // fetchTipsVenues does not catch exceptions, so a failure for any place ends
                    // this background task.
                    List<Tip> tips = foursquare.fetchTipsVenues(v.getVenue().getId(), LIMIT);

                    v.setTips(tips);

                    venuesWithTips.add(v);
                }

                return venuesWithTips;

            };

            @Override
            protected void onPostExecute(List<ExplorePlace> venues) {

                if (listener != null) {

                    listener.onVenuesLoaded(venues);
                }
            };
        };

        taskFetchExploreVenues.execute();
    }

    public void fetchTipsVenue(final String id, final TipsVenueListener listener) {

        cancelTasks();

        taskFetchTipsVenue = new AsyncTask<Void, Void, List<Tip>>() {

            @Override
            protected List<Tip> doInBackground(Void... args) {

                // Tips use the same LIMIT of 20 as the explore results.
                return foursquare.fetchTipsVenues(id, LIMIT);

            };

            @Override
            protected void onPostExecute(List<Tip> tips) {

                if (listener != null) {

                    listener.onTipsVenueLoaded(tips);
                }
            };
        };

        taskFetchTipsVenue.execute();
    }

    /**
     * Cancels the explore and venue-search tasks if they exist; cancel(true) may interrupt
     * doInBackground, and AsyncTask then calls onCancelled instead of onPostExecute, so the
     * listener is not called.
     */
    public void cancelTasks() {

        if (taskFetchExploreVenues != null) {

            taskFetchExploreVenues.cancel(true);
        }

        if (taskFetchVenues != null) {

            taskFetchVenues.cancel(true);
        }
    }

}
