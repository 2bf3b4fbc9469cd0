/*
 * Measures one background box around a seed pixel. The constructor starts from a 3×3 block and
 * grows one side at a time while the probe reports enough coverage along the new edge, then
 * records the box's overall coverage. isConsistent then checks the box against size limits and
 * against how far its centre drifted from the seed. It keeps the result in valid.
 */
package torlanex;

public final class ScanCell {
	protected int seedX, seedY;
	protected int maxWidth, maxHeight;
	protected int originX, originY;	
	protected int width, height, gridX, gridY;
	protected float bgCoverage = 0f;
	/**
	 * Set by isConsistent, or directly by CellScanner for the start cell. average, absorb and
	 * CellDetector read it.
	 */
	protected boolean valid;
	
	/** Size within bounds, coverage set, and center close to the seed point. */
	public final boolean isConsistent(final int minBoxWidth) {
		// !(bgCoverage >= 0) rejects both negative values and NaN.
		if (this.width < minBoxWidth || this.height < minBoxWidth || !(this.bgCoverage >= 0) || this.width > this.maxWidth || this.height > this.maxHeight) {			
			this.valid = false;
		} else {			
			this.valid = true;
		}
		if (this.valid) {			
			// For example, a 40-pixel-wide box with its centre 7 pixels from the seed gives 7/40 =
			// 0.175, which is over 0.15, so the box is rejected.
			if (((float) Math.abs(this.seedX - this.getCenterX()) / (float) this.width) > .15f ||
			((float)  Math.abs(this.seedY - this.getCenterY()) / (float) this.height) > .15f) {
				this.valid = false; return false;
				}
		}		
		return this.valid;		
	}	
	
	public final int getCenterX() {		
		// The centre is rounded down; for the starting 3×3 block at seed−1 it equals the seed.
		return this.originX + (this.width >> 1);
	}	
	public final int getCenterY() {		
		return this.originY + (this.height >> 1);
	}
	@Override
	public final String toString() {
		return " CWCell [CenterX=" + this.getCenterX() + ", CenterY=" + this.getCenterY()
				+ ", getCellWidth()=" + this.width + ", getCellHeight()=" + this.height + "]";
	}
	
	ScanCell(int id, int[][] image, CoverageProbe probe, int centerX, int centerY, int maxWidth, int maxHeight, double minStep) {
		if (id==43) {
			this.seedX = -1;
		}
		
		this.seedX = centerX;
		this.seedY = centerY;
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
		
		// Starts as a 3×3 block centred on the seed.
		this.originX = centerX - 1;
		this.originY = centerY - 1;
		this.width = 3; this.height = 3;
		this.bgCoverage = probe.coverage(image, this.originX, this.originY, this.width, this.height);
		if (this.bgCoverage < 1.0f) {
			// central 3x3 block is not fully background
			return;
		}
		
		// find complete quad starting from center pixel
		int nMaxIter = (this.maxWidth + this.maxHeight) * 2;
		int nFailCount = 0;
		final int maxFail = 8;
		for (int i=0; i<nMaxIter; i++) {
			float new_coverage = 0;
			switch (i % 4) {
			case 0:
				// extend to the right
				new_coverage = probe.coverage(image, this.originX + this.width, this.originY, 1, this.height);
				// NaN fails the >= test, so a NaN result counts as a failed step.
				if (new_coverage == Float.NaN || !(new_coverage >= minStep)) {
					nFailCount++;					
				} else {
					this.width++;
					nFailCount = 0;
				}
				break;
			case 1:
				// extend to the bottom
				new_coverage = probe.coverage(image, this.originX , this.originY + this.height, this.width, 1);
				if (new_coverage == Float.NaN || !(new_coverage >= minStep)) {
					nFailCount++;
				} else {
					this.height++;
					nFailCount = 0;
				}
				break;
			case 2:
				// extend to the left
				new_coverage = probe.coverage(image, this.originX - 1, this.originY, 1, this.height);
				if (new_coverage == Float.NaN || !(new_coverage >= minStep)) {
					nFailCount++;
				} else {
					this.width++;
					this.originX--;
					nFailCount = 0;
				}
				break;
			case 3:
				// extend to the top
				new_coverage = probe.coverage(image, this.originX , this.originY - 1, this.width, 1);
				if (new_coverage == Float.NaN || !(new_coverage >= minStep)) {
					nFailCount++;
				} else {
					this.height++;
					this.originY--;
					nFailCount = 0;
				}
				break;
			default:
				break;
			}
			
			// Growing past a limit leaves the box one pixel too large, so isConsistent rejects it.
			if (this.width > this.maxWidth || this.height > this.maxHeight) {
				break;
			}			
			
			// stop after too many consecutive failed extensions
			if (nFailCount >= maxFail) {				
				break;
			}
		}
		// compute coverage
		this.bgCoverage = probe.coverage(image, this.originX, this.originY, this.width, this.height);
		
		// make sure central  small box is (basically) all background
		int checkBoxWidth = this.width / 4;
		int checkBoxHeight = this.height / 4;
		if (this.bgCoverage >= 0 && probe.coverage(image, this.getCenterX()-checkBoxWidth, this.getCenterY()-checkBoxHeight, checkBoxWidth>>1, checkBoxHeight>>1) < .99f) {
			this.bgCoverage = 0;
		}
				
	}	

}
