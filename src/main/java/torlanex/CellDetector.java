/*
 * Finds grids of cells in an image by seeding many local scans and merging the scans that agree.
 * buildScanPoints lays out scan points as fractions of the image size. detect runs a CellScanner
 * at each point, turns each good scan into a CellGroup, and folds it into an existing group when
 * the cells line up. Once a group has averaged bounds, later points inside them are not scanned.
 * At the end each group is averaged and written out as one PuzzleGrid page.
 */
package torlanex;

import java.util.ArrayList;

import org.json.JSONObject;

import crossword.PuzzleBase;
import crossword.PuzzleGrid;
import crossword.PuzzleGrid.Cell;
import puzzle.detect.BasePage;
import puzzle.detect.DetectionSettings;

public final class CellDetector extends PuzzleBase {
		
	  /**
     * Detect cell grids on the provided image.
     *
     * @return The given list plus one page per found grid, or null on failure.
     */
    @Override
    public final ArrayList detect(final int[][] aImage, final ArrayList aList) {
        ArrayList result = null;
		try {
			// Pages go into a copy of the caller's list, so the list passed in is never changed.
			ArrayList newList = new ArrayList(aList);
	        
	        final int imageWidth = aImage[0].length;
	        final int imageHeight = aImage.length;
	        
	        final JSONObject pp = this.settings;
	        
	        // 1. get scan points with jitter offset
	        final int numVerticalScanPoints = pp.getInt("numScanPointsVertical");
	        final int numHorizontalScanPoints = pp.getInt("numScanPointsHorizontal");
	        final double scanRadius = pp.getDouble("scanRadius");
	        final double minBoxWidth = pp.getDouble("minBoxWidth");
	        
	        
	        final float[][][] scanPoints = buildScanPoints();
	        ArrayList<CellGroup> cellGroupZ = new ArrayList<CellGroup>();
	        // 2. scan points
	        for (int i=0; i<numVerticalScanPoints; i++) {
	        	for (int j=0; j<numHorizontalScanPoints; j++) {
	        		float[] point = scanPoints[i][j];
	        		// The scanner turns the fractional point, radius and minimum box width into
	        		// pixels, all scaled by the image width except the y coordinate.
	        		CellScanner scanner = new CellScanner(this.settings, aImage, point[0], point[1], scanRadius, minBoxWidth);
	        		try {
		        		// check against scanned intersecting cell groups
		        		boolean ok = false;
		        		for (int g=0; g<cellGroupZ.size(); g++) {
		        			CellGroup group = cellGroupZ.get(g);
		        			// A group gets merged bounds only after it has absorbed more than 20
		        			// scans and its average was not null.
		        			if (group.merged==null) {
		        				continue;
		        			}
		        			// The bounds are averaged cell-centre extents in pixels. For example,
		        			// with bounds x 100..500 and y 80..400, a start at (300, 200) counts
		        			// as already covered.
		        			if (scanner.startX >= group.merged.minX && scanner.startX<=group.merged.maxX && 
		        					scanner.startY>= group.merged.minY && scanner.startY <= group.merged.maxY) {
		        				ok = true; 
		        				break;
		        			}
		        		}
		        		if (ok) {
		        			// point already covered: stop scanning this row
		        			break;
		        		}
		        		// perform scan
		        		scanner.scan();
		        		
		        		// More than 2 valid cells means the start cell plus at least two
		        		// consistent neighbours.
		        		if (scanner.validCount>2) {
		        			// convert to group
		        			CellGroup group = CellGroup.fromScan(scanner);
		        			if (group==null) {
		        				break;
		        			}
		        			
		        			ok = false;
		        			// The new scan joins the first group it matches at 80% or better;
		        			// otherwise it starts a new group.
		        			for (int g=0; g<cellGroupZ.size(); g++) {
			        			CellGroup group2 = cellGroupZ.get(g);
			        			if (group2.absorb(group)) {
			        				ok = true;
			        				break;
			        			}
			        		}
		        			if (!ok) {
		        				cellGroupZ.add(group);
		        			}
		        			
		        		}
	        		} catch (Throwable ex) {
	        			// A failed scan at one point is printed and skipped, and scanning moves on
	        			// to the next point.
	        			System.out.println("EX: " + ex.toString());
	        		}
	        	}
	        }
	        for (int i=0; i<cellGroupZ.size(); i++) {
	        	// Groups with fewer than 5 scans in total, or with no cell confirmed often enough,
	        	// average to null and give no page.
	        	CellGroup group = cellGroupZ.get(i).average();
	        	if (group !=null) {
	        		// write down averaged cells
	        		final Cell[][] mCells = new Cell[group.rows][group.cols];
	        		for (int z1=0; z1<group.cells.length; z1++) {
	        			for (int z2=0; z2<group.cells[z1].length; z2++) {
	        				ScanCell cell = group.cells[z1][z2];
	        				if (cell==null) {
	        					continue;
	        				}
	        				// Valid cells are written with 3 and other cells with 1, followed by
	        				// the column index, the row index and the pixel box from origin to
	        				// origin plus size.
	        				mCells[z1][z2] = new Cell(cell.valid? 3 : 1, z2, z1, cell.originX, cell.originY, 
	        						cell.originX + cell.width, cell.originY + cell.height);
	        			}
	        		}
	        		BasePage page1 = new PuzzleGrid(imageWidth, imageHeight, mCells);
	                page1.updateScale(imageWidth, imageHeight);
	                newList.add(page1);
	        	}
	        	
	        }	   
	        result = newList;
		} catch (Throwable ex) {
			// failure yields null
		}
        
        return result;
    }	

	
    
    
    
    public CellDetector(DetectionSettings params) {
		super(params);
		
	}
    
    /**
     * Returns a [vertical][horizontal][x, y] array of points given as fractions of image width and
     * height, or null if any setting is missing or invalid.
     */
    public final float[][][] buildScanPoints() {
    	 final JSONObject pp = this.settings;
		try {
			 final int numVerticalScanPoints = pp.getInt("numScanPointsVertical");
		        final int numHorizontalScanPoints = pp.getInt("numScanPointsHorizontal");
		        final int numJitter = pp.getInt("divide") ;
		        
		        float[][][] z = new float[numVerticalScanPoints][numHorizontalScanPoints][2];
		        for (int v=0; v<numVerticalScanPoints; v++) {
		        	for (int h=0; h<numHorizontalScanPoints; h++) {		        		float dw = 1f / (float) numHorizontalScanPoints ;
		        		float dh = 1f / (float) numVerticalScanPoints ;
		        		float w0 = dw / 10;
		        		float h0 = dh / 4f;
		        		
		                // Even rows are shifted right by a tenth of a column step, and even
		                // columns are shifted down by a quarter of a row step. For example, with 4
		                // columns and 5 rows, point (v=1, h=1) is at (0.5, 0.4).
		                float x = dw*(1+h) + (((v&1)==0) ?  w0 : 0f );
		                float y = dh*(1+v) + (((h&1)==0) ?  h0 : 0f );
	                    z[v][h][0] = x;
	                    z[v][h][1] = y;
		        }		        
		        }
		        
		        // interleave rows in steps of "divide"
		        
		        ArrayList<float[][]> list = new ArrayList<float[][]>();
		        // Takes every divide-th row starting at 0, then at 1, and so on. With 5 rows and
		        // divide 2 the order is 0, 2, 4, 1, 3, so detect scans spread-out rows first.
		        for (int j=0; j<numJitter; j++) {
		        
		        	for (int v=j; v<z.length; v+=numJitter) {
		        		list.add(z[v]);
		        		}
		        } 
		        // The list holds the original row arrays, so writing them back into z in the new
		        // order loses nothing.
		        for (int j=0; j<z.length; j++) {
		        	z[j] = list.get(j);
		        }
		        return z;
		} catch (Throwable e) {
			return null;
		}
        
    }

}
