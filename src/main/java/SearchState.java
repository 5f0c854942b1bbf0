/**
 * Plain mutable holder: currentIndex and target start at -1, speed at 1, arrays null.
 */
public final class SearchState
{
    int currentIndex = -1;
    int[] path;
    int speed = 1;
    int[] stats;
    int[] parents;
    int[] visited;
    int target = -1;

    public SearchState()
    {
        return;
    }
}
