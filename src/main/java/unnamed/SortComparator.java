package unnamed;

import com.norrotec.rplayer.features.actor.ActorViewModel;
import com.norrotec.rplayer.models.Movie;
import com.norrotec.rplayer.models.TvShow;

import java.util.Comparator;

/**
 * The comparator of ActorViewModel's credit sorts: kind 0 compares movies, kind 1 TV shows, both
 * in the view model's current sort order.
 */
public final class SortComparator implements Comparator<Object> {

    private final ActorViewModel viewModel;
    private final int kind;

    public SortComparator(ActorViewModel viewModel, int kind) {
        this.viewModel = viewModel;
        this.kind = kind;
    }

    @Override
    public int compare(Object a, Object b) {
        if (kind == 0) {
            return ActorViewModel.compareMovies(viewModel, (Movie) a, (Movie) b);
        }
        return ActorViewModel.compareTvShows(viewModel, (TvShow) a, (TvShow) b);
    }
}
