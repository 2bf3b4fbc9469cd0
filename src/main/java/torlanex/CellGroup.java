/*
 * Collects scans of the same grid. A group made by fromScan keeps one scan's cell matrix and the
 * bounds of its cell centres. absorb adds other scans of the same shape whose cells line up with
 * it. Once more than 20 have joined, it stores their average in merged. average builds a consensus
 * matrix by keeping each cell that enough scans mark valid.
 */
package torlanex;

import java.util.ArrayList;

public final class CellGroup {
	/**
	 * Absorbed scans; this group itself is not in the list, so average adds it separately.
	 */
	protected ArrayList<CellGroup> members = new ArrayList<CellGroup>();
	/**
	 * Stays null until more than 20 members have joined and average succeeded. detect uses its
	 * bounds to skip scan points.
	 */
	protected CellGroup merged = null;
	protected int minX, minY, maxX, maxY; // bounds of cell centers
	protected int rows, cols;
	protected ScanCell cells[][];
	public final CellGroup average() {
		ArrayList<CellGroup> set = new ArrayList<CellGroup>(); 
		set.add(this);
		set.addAll(this.members);
		// For example, 12 scans give a threshold of 2 and 30 scans give 6. It is never below 2.
		final int threshold = Math.max( Math.round(set.size()* 0.2f ) , 2) ;
		
		if (set.size() <5) {
			return null;
		}
		CellGroup averaged = new CellGroup();
		averaged.cells = new ScanCell[this.rows][this.cols];
		averaged.minX = 0; averaged.minY = 0; averaged.maxX = 0; averaged.maxY = 0;
		int numResolved = 0;
		for (int y=0; y<this.rows; y++) {
			for (int x=0; x<this.cols; x++) {
				// count hits
				int numHits = 0;
				for (int z = 0; z<set.size(); z++) {
					CellGroup group = set.get(z);
					ScanCell cellz = (ScanCell) group.cells[y][x];
					if (cellz==null) {
						continue;
					}
					if (!cellz.valid ) {
						// reject incomplete
						continue;
					}
					numHits++;
					// The cell kept is the one from the scan that reaches the threshold count, not
					// a blend of the scans' cells.
					if (numHits < threshold) {
						continue;
					} else {
						averaged.cells[y][x] = (ScanCell) cellz;
						numResolved++;
						break;
					}
				}				
			}
		}
		if (numResolved == 0) {
			averaged = null;
		} else {
			// compute average bounds
			for (int z = 0; z<set.size(); z++) {
				CellGroup group = set.get(z);
				averaged.minX += group.minX;
				averaged.minY += group.minY;
				averaged.maxX += group.maxX;
				averaged.maxY += group.maxY;
			}
			// Integer division of the summed bounds gives the mean bound, truncated.
			averaged.minX /= set.size();
			averaged.minY /= set.size();
			averaged.maxX /= set.size();
			averaged.maxY /= set.size();
			averaged.rows = this.rows;
			averaged.cols = this.cols;
		}
		return averaged;
	}
	public final boolean absorb(CellGroup g2) {
		boolean merged = false;
		// Only scans with exactly the same rows and columns can be compared cell by cell.
		if (g2.cells.length == this.rows && g2.cells[0].length == this.cols) {
			// compare
			int matched = 0;
			int total = 0;
			for (int y=0; y<this.rows; y++) {
				 for (int x=0; x<this.cols; x++) {
					 ScanCell cell1 = this.cells[y][x];
					 ScanCell cell2 = (ScanCell) g2.cells[y][x];
					 if (cell1==null && cell2==null) {
						 continue;
					 }
					 if (cell1==null || cell2==null) {
						 continue;
					 }
					 // Only positions where both scans have a cell, and at least one of them is
					 // valid, count toward the total.
					 if (cell1.valid || cell2.valid) {
						 total++;
					 }
					 int dx = Math.abs(cell1.getCenterX() - cell2.getCenterX());
					int dy = Math.abs(cell1.getCenterY() - cell2.getCenterY() );
					if (cell1.valid && cell2.valid) {
						// Valid cells match when their centres are within 2 pixels of each other
						// in both x and y.
						if (dx<=2 && dy <=2) {
							matched++;
							continue;
						} 
					} 
					
				 }
			}
			// If no position counted, 0/0 in float is NaN, so the comparison below fails and
			// nothing is absorbed.
			float matchRatio = ((float) matched)/total;
			if (matchRatio >= 0.8f) {
				// intersects enough
				merged = true;

				members.add((CellGroup) g2);
				// If the average is null, merged stays null and is tried again on the next absorb.
				if (members.size()>20 && this.merged==null) {
					this.merged = this.average();
				}
			}
		}
		 return merged;
	}
	
	public static CellGroup fromScan(CellScanner aScan) {
		if (aScan.validCount<3) {			
			return null;
		}
		CellGroup g = new CellGroup();
		g.cells = aScan.cells;
		g.rows = g.cells.length;
		g.cols = g.cells[0].length;
		// The minimum bounds start at the image width and height and the maximum bounds at 0.
		// Invalid cells that are not null still widen the bounds.
		g.minX = aScan.cols; g.minY = aScan.rows;		
		for (int y=0; y< g.rows; y++) {
			 for (int x=0; x<g.cols; x++) {
				 ScanCell cell = g.cells[y][x];
				 if (cell==null) {
					 continue;
				 }
				 if (cell.getCenterX() < g.minX) { g.minX = cell.getCenterX();}
				 if (cell.getCenterX() > g.maxX) { g.maxX = cell.getCenterX();}
				 if (cell.getCenterY() < g.minY) { g.minY = cell.getCenterY();}
				 if (cell.getCenterY() > g.maxY) { g.maxY = cell.getCenterY();}
			 }
		}
		
		return g;
	}
	
	protected CellGroup() {}

}
