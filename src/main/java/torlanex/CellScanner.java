/*
 * Grows a grid of same-sized background cells outward from one seed point in the image. The
 * constructor turns fractional settings into pixels. scan first measures a start cell and its
 * eight neighbours, then takes their average size. It then expands wave by wave from each valid
 * cell into empty grid slots. Finally it crops the grid to the rows and columns that hold valid
 * cells, stores the result in cells, and counts valid cells in validCount.
 */
package torlanex;

import java.util.ArrayList;

import puzzle.detect.DetectionSettings;

public final class CellScanner {
	final DetectionSettings params;
    final int[][] image;
	final int rows, cols;	
	final double scanXFactor, scanYFactor;
	/** circular scan radius factor (relative to width) */
	final double radiusFactor;
	/** minimum bounding box width factor (relative to width) */
	final double minBoxWidthFactor; 
	
	/**   scan center x coord in pixels  */
	final int startX;
	/**   scan center y coord in pixels */
	final int startY;
	final int radius;
	final int minBoxWidth;
	
	int cellCounter = 0;
	int validCount = 0;
	/**
	 * Stays null unless the start cell is valid. Rows and columns are grid positions and may hold
	 * invalid cells or null.
	 */
	ScanCell cells[][]; // out, grid read only
	
	public CellScanner(DetectionSettings params, int[][] img, float xf, float yf, 
		double r, double minBW) {
		this.params = params;
		image = img;
		rows = image.length;
		cols = image[0].length; 
		scanXFactor = xf;
		scanYFactor = yf;
		radiusFactor = r;
		minBoxWidthFactor = minBW;
		
		startX = (int) Math.round(scanXFactor * cols);
		startY = (int) Math.round(scanYFactor * rows);
		
		
		if (cols>rows) {
			int halfCols = cols / 2;
			}
		
		// For example, with an 800-pixel-wide image and a radius factor of 0.05, the radius is 40
		// and the start window is 80 by 80.
		radius = (int) Math.round(radiusFactor * cols);
		minBoxWidth = (int) Math.round(minBoxWidthFactor * cols);
	}
	public final void scan() throws Exception {
		// start w/center cell with all background
		double startMainColorCoverage = params.getDouble("startCellMinBgMainColorCoverage");
		params.getDouble("startCellMinBgColorTotalCoverage");
		// A window of 2·radius per side, centred on the start point.
		CoverageProbe probe = new CoverageProbe(image, startX - radius, startY - radius, 
				radius + radius, radius + radius, 
				startMainColorCoverage, 
				params.getInt("startCellMainBgColorTolerance"));
		
		int startId = cellCounter++;
		double startMinStep = params.getDouble("startCellMinStepBgCoverage");
		params.getDouble("startCellMinTotalBgCoverage");
		ScanCell startCell = new ScanCell(startId, image, probe, startX, startY, 
				radius + radius, radius + radius, 
				startMinStep);
		
		// start cell is checked for size and coverage only
		startCell.valid = startCell.width >= minBoxWidth && startCell.height >= minBoxWidth && startCell.bgCoverage >= 0
				&& startCell.width <= radius + radius && startCell.height <= radius + radius;
		// Invalid start cells end the scan with validCount 0 and cells null.
		if (startCell.valid) {
			validCount = 1;
			// For example, a 40×36 start cell gives minSide 36−9=27 and maxSide 40+5=45. Later
			// cells must be at least minSide and at most maxSide.
			final int minSide = Math.min(startCell.width, startCell.height) - (Math.min(startCell.width, startCell.height) >> 2);
			final int maxSide = Math.max(startCell.width, startCell.height) + (Math.max(startCell.width, startCell.height) >> 3);
			// Index 0 is the cell itself. Indices 1 to 8 go clockwise from the upper left:
			// up-left, up, up-right, right, down-right, down, down-left, left.
			final int dx[] = new int[] {0,  -1, 0, 1,  1, 1,  0, -1, -1};
			final int dy[] = new int[] {0,  -1, -1, -1, 0, 1,  1, 1,  0};
			int sumHeight = startCell.height;
			int sumWidth = startCell.width;
			ScanCell [] adjacent = new ScanCell[9];
			adjacent[0] = startCell;
				
			for (int i=1; i<9; i++) {
				// Neighbour seeds sit one start-cell width or height away from the start cell's
				// measured centre.
				int dirx = startCell.getCenterX() + dx[i]*startCell.width;
				int diry = startCell.getCenterY() + dy[i]*startCell.height;
				double nextMainColorCoverage = params.getDouble("nextCellMinBgMainColorCoverage");
				params.getDouble("nextCellMinBgColorTotalCoverage");
			    probe = new CoverageProbe(image, dirx - (startCell.width>>1), diry - (startCell.height>>1), 
				minSide, minSide,
				nextMainColorCoverage, 
				params.getInt("nextCellMainBgColorTolerance"));
		
			    int adjId = cellCounter++;
			    double nextMinStep = params.getDouble("nextCellMinStepBgCoverage");
			    params.getDouble("nextCellMinTotalBgCoverage");
			    ScanCell adjCell = new ScanCell(adjId, image, probe, dirx, diry,  
			    maxSide, maxSide,  
				nextMinStep);
			    adjacent[i] = adjCell;
			    // isConsistent also sets the valid flag that is read when the neighbours are
			    // placed in the grid below.
			    if (adjCell.isConsistent(minSide)) {
			    	validCount++;
			    	sumWidth += adjCell.width;
			    	sumHeight += adjCell.height;
			    	
			    }
			}
				// initialize average
				int averageWidth = sumWidth/validCount, averageHeight=sumHeight/validCount;
				// For example, a 600-pixel image height with an average cell height of 40 gives 31
				// rows, and the seed goes at row 15. That leaves room for about twice the image's
				// cells in each axis.
				int estimatedRows = rows*2/averageHeight + 1;
				int estimatedCols = cols*2/averageWidth + 1;
				ScanCell cellGrid[][] = new ScanCell[estimatedRows][estimatedCols];
				int center_row = estimatedRows>>1;
				int center_col = estimatedCols>>1;
				int minrow = center_row, maxrow = center_row;
				int mincol = center_col, maxcol = center_col;
				ArrayList<ScanCell> pendingExpansion = new ArrayList<ScanCell>();
				for (int i=0; i<9; i++) {
					int row = center_row + dy[i];
					int col = center_col + dx[i];
					
					adjacent[i].gridX = col;
					adjacent[i].gridY = row;
					// Invalid neighbours are stored too, so their slots are never probed again.
					// Only valid cells widen the bounds and queue for expansion.
					cellGrid[row][col] = adjacent[i];
					if (adjacent[i].valid) {
						if (row > maxrow) { maxrow = row;} 
						if (row < minrow) { minrow = row;}
						if (col < mincol) { mincol = col;}
						if (col > maxcol) { maxcol = col;}					 
						if (i>0) {
							pendingExpansion.add(adjacent[i]);
						}						 
					}					
				}
				// expand from all neighboring cells
				
				while (!pendingExpansion.isEmpty()) {
					// The queue is copied and cleared before each wave, so cells found in this
					// wave are expanded in the next one.
					ScanCell[] expanding = new ScanCell[pendingExpansion.size()];
					pendingExpansion.toArray(expanding);
					pendingExpansion.clear();
					for (int i=0; i<expanding.length; i++) {
						ScanCell cell = expanding[i];
						// try to fill 8 directions
						for (int j=1; j<9; j++) {
							int row = cell.gridY + dy[j];
							int col = cell.gridX + dx[j];
							// Each slot is probed at most once, whatever the result, so the
							// expansion stops once no new valid cells appear.
							if (cellGrid[row][col] == null) {
								// The step comes from the parent's own centre and the average cell
								// size, so each cell is placed relative to its actual neighbour.
								int dirx = cell.getCenterX() + dx[j]*averageWidth;
								int diry = cell.getCenterY() + dy[j]*averageHeight;						
								
								double nextMainColorCoverage = params.getDouble("nextCellMinBgMainColorCoverage");
								params.getDouble("nextCellMinBgColorTotalCoverage");
								 probe = new CoverageProbe(image, dirx - (averageWidth>>1), diry - (averageHeight>>1), 
							    		minSide, minSide,
										nextMainColorCoverage, 
										params.getInt("nextCellMainBgColorTolerance"));
								
								 int adjId = cellCounter++;
								 double nextMinStep = params.getDouble("nextCellMinStepBgCoverage");
								 params.getDouble("nextCellMinTotalBgCoverage");
								 ScanCell adjCell = new ScanCell(adjId, image, probe, dirx, diry, 
										maxSide, maxSide, 
										nextMinStep);
								 
								 cellGrid[row][col] = adjCell;
								 adjCell.gridX = col;
								 adjCell.gridY = row;
								    if (adjCell.isConsistent(minSide )) {
								    	// valid
								    	validCount++;
								    	if (row > maxrow) { maxrow = row;} 
										if (row < minrow) { minrow = row;}
										if (col < mincol) { mincol = col;}
										if (col > maxcol) { maxcol = col;}
										pendingExpansion.add(adjCell);
								    }
							}
						}	
					}
					
				}
				// at this point, we have  full grid
				
				int rows2 = maxrow - minrow + 1;
				int cols2 = maxcol - mincol + 1;
				cells = new ScanCell[rows2][cols2];
				for (int r = 0; r<rows2; r++) {
					for (int c = 0; c<cols2; c++) {
						// Crops to the bounding box of the valid cells; invalid or empty slots
						// inside that box stay in place.
						cells[r][c] = cellGrid[r + minrow][c + mincol];
					}
				}
		
		}
	} 
	
	
	@Override
	public final String toString() {
		return "CWScan [mImg=" + this.image[0].length + "x" + this.image.length + ", mScanXf=" + this.scanXFactor + ", mScanYf="
				+ this.scanYFactor + ", mRadiusF=" + this.radiusFactor + ", mMinBoxWidthF="
				+ this.minBoxWidthFactor + ", x=" + this.startX + ", y=" + this.startY + ", r=" + this.radius
				+ ", minBoxW=" + this.minBoxWidth + "]";
	}
}
