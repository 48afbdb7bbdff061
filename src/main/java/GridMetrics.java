public abstract class GridMetrics extends Element
{
	public abstract int getColumns();
	public abstract int getRows();

	public abstract int getCellWidth();
	public abstract int getCellHeight();
}
