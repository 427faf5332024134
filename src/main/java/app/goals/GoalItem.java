/*
 * Pairs a goal with its range figures, history values and list position.
 */
package app.goals;

public final class GoalItem
{
	public final GlobalGoal goal;
	public Double[] range;
	public double[] values;
	public int position;

	public GoalItem(GlobalGoal goal)
	{
		this.goal = goal;
	}
}
