/**
 * Abstract Slider whose subclasses supply grid column and row counts and cell size.
 */
public abstract class GridMetrics extends Slider
{
	public abstract int getColumns();
	public abstract int getRows();

	public abstract int getCellWidth();
	public abstract int getCellHeight();
}
