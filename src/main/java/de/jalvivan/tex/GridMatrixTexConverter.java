package de.jalvivan.tex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import quabedex.base.grid.GridAnchorCell;
import quabedex.base.grid.GridCell;
import quabedex.base.grid.GridFooterCell;
import quabedex.base.grid.GridHeaderCell;
import quabedex.base.grid.GridInputCell;
import quabedex.base.grid.GridItemTextCell;
import quabedex.base.grid.GridLabelTextCell;
import quabedex.base.grid.GridMatrix;
import quabedex.base.misc.StringTools;
import quabedex.interview.InterviewDocument;

/**
 * Converts a GridMatrix to a LaTeX tabularx table. <br>
 * <br>
 * The table is normed to the line width.<br>
 */
public class GridMatrixTexConverter {

	/**
	 * Whether the grid is transposed; set on each call of convert
	 */
	private boolean transposed = false;

	private static String multiColumnTpl = "\\multicolumn{%d}{c|}{\\makecell{%s}}";
	private static String multiRowCellTpl = "\\multirowcell{%d}{\\makecell[{{C{\\linewidth}}}]{%s}}";

	/**
	 * Columns still owed by the last multicolumn cell. Covered cells count it down and drop their
	 * separator, so each row's & count matches the tabular columns.
	 */
	private int multicolumn = 0;
	/**
	 * Keys "x-y" of cells that have no rule below them, because a multirow cell continues downward
	 * there. Rebuilt on every convert call.
	 */
	private Set<String> cLineSkip;

	/**
	 * Generate table code in latex syntax
	 * 
	 * @param gridMatrix
	 *            the gridMatrix to convert
	 * @param interviewDocument
	 *            the current interview
	 * @param transposed
	 *            if the table transposed
	 * @return the tabular
	 */
	public List<String> convert(GridMatrix gridMatrix, InterviewDocument interviewDocument, boolean transposed) {
		// convert keeps its state in fields, so one instance must not run two conversions at once.
		this.transposed = transposed;

		cLineSkip = new HashSet<>();

		int maxX = gridMatrix.getMaxX();
		int maxY = gridMatrix.getMaxY();

		List<String> tex = new ArrayList<>(getTableTag(true, maxX));

		StringBuilder sb = new StringBuilder();

		for (int y = 0; y <= maxY; y++) {
			sb.setLength(0);

			for (int x = 0; x <= maxX; x++) {
				GridCell cell = gridMatrix.getCell(x, y);

				String text = "";
				String separtor = " & ";

				switch (cell.type) {
				case GridCell.GC_HEADER:
					text = getHeader(cell, x, y);
					break;

				case GridCell.GC_FOOTER:
					text = getFooter(cell, x, y);
					break;
				case GridCell.GC_INPUT:
					text = getInput(cell, gridMatrix.isMultiGrid());
					break;
				case GridCell.GC_ITEMTEXT:
					text = getItemText(interviewDocument, cell);
					break;
				case GridCell.GC_LABELTEXT:
					text = getLabelText(cell);
					break;
				case GridCell.GC_EMPTY:
				case GridCell.GC_SPACING:
					break;
				case GridCell.GC_ANCHOR:
					text = getAnchor(cell, x, y);
					break;
				case GridCell.GC_IGNORE: // cell covered by a multicolumn
					// With colspan 3, multicolumn starts at 3. Two covered cells each emit
					// nothing, not even "&", leaving 1; a further covered cell keeps its
					// separator.
					if (multicolumn > 1) {
						separtor = "";
						multicolumn--;
					}
					break;
				default:
					text = "-";
					break;
				}

				// The first cell gets no leading separator. Every later cell adds " & ", even when
				// empty, unless it is covered.
				if (x == 0) {
					sb.append(text);
				} else {
					sb.append(separtor).append(text);
				}
			}
			// A row is left out, with its rule, only when it produces no text at all, e.g. a
			// single column holding an empty cell.
			if (sb.length() != 0) {

				// end of line
				sb.append("\\\\");
				tex.add(sb.toString());

				tex.add(getCLine(maxX, y));
			}
		}

		tex.addAll(getTableTag(false, maxX));

		return tex;
	}

	/**
	 * Returns \hline when no column of row y is skipped. Otherwise it emits one 1-based \cline per
	 * column not skipped; with maxX 2 and "1-0" skipped, row 0 gets \cline{1-1}\cline{3-3}.
	 */
	private String getCLine(int maxX, int y) {

		StringBuilder sb = new StringBuilder();
		boolean hline = true;
		for (int x = 0; x <= maxX; x++) {
			if (!cLineSkip.contains(String.format("%d-%d", x, y))) {
				sb.append(String.format("\\cline{%d-%d}", x + 1, x + 1));
			} else {
				hline = false;
			}
		}

		if (hline) {
			return "\\hline";
		} else {
			return sb.toString();
		}
	}

	/**
	 * Marks column x for rows y through y+span-2. A span of 3 hides the rules under rows y and y+1
	 * and keeps the one under the last spanned row; a span of 1 or less marks nothing.
	 */
	private void hskip(int span, int x, int y) {
		for (int i = 0; i < span - 1; i++) {
			cLineSkip.add(String.format("%d-%d", x, y + i));
		}
	}

	/**
	 * Convert the anchor cell
	 * 
	 * @param cell
	 *            the anchor cell
	 * @return a table cell representation of this anchor cell
	 */
	private String getAnchor(GridCell cell, int x, int y) {
		String anchor;

		GridAnchorCell anchorCell = (GridAnchorCell) cell;

		// Transposed, the anchor spans columns and draws its own left border. Otherwise it spans
		// rows and suppresses the rules beneath it.
		if (transposed) {
			multicolumn = anchorCell.getSpan();
			anchor = String.format("\\multicolumn{%d}{|c|}{\\makecell{%s}}", anchorCell.getSpan(),
					TexManager.convert(anchorCell.getText(), true));
		} else {
			hskip(anchorCell.getSpan(), x, y);
			anchor = String.format(multiRowCellTpl, anchorCell.getSpan(), TexManager.convert(anchorCell.getText()));
		}
		return anchor;
	}

	/**
	 * Convert the footer cell
	 * 
	 * @param cell
	 *            the footer cell
	 * @return a table cell representation of this footer cell
	 */
	private String getFooter(GridCell cell, int x, int y) {
		String footer;
		GridFooterCell footerCell = (GridFooterCell) cell;

		// Headers and footers span the opposite axis to the anchor: rows when transposed, else
		// columns, which also sets multicolumn.
		if (transposed) {
			hskip(footerCell.rowspan, x, y);
			footer = String.format(multiRowCellTpl, footerCell.rowspan, TexManager.convert(footerCell.getText()));
		} else {
			multicolumn = footerCell.colspan;
			footer = String.format(multiColumnTpl, footerCell.colspan, TexManager.convert(footerCell.getText(), true));
		}
		return footer;
	}

	/**
	 * Convert the header cell
	 * 
	 * @param cell
	 *            the header cell
	 * @return a table cell representation of this header cell
	 */
	private String getHeader(GridCell cell, int x, int y) {
		String header;
		GridHeaderCell headerCell = (GridHeaderCell) cell;

		if (transposed) {
			hskip(headerCell.rowspan, x, y);
			header = String.format(multiRowCellTpl, headerCell.rowspan, TexManager.convert(headerCell.getText()));
		} else {
			multicolumn = headerCell.colspan;
			header = String.format(multiColumnTpl, headerCell.colspan, TexManager.convert(headerCell.getText(), true));
		}

		return header;
	}

	/**
	 * Convert the input cell
	 * 
	 * 
	 * @param cell
	 *            the input cell
	 * @return a cell representation of this input cell
	 */
	private String getInput(GridCell cell, boolean isCheckbox) {
		GridInputCell inputCell = (GridInputCell) cell;

		// Multi-grids draw checkboxes, other grids radio buttons; both are 3 mm wide and
		// vertically centred.
		return String.format("\\includegraphics[align=c,width=3mm]{%s}",
				isCheckbox ? TexManager.getCheckbox(inputCell.checked) : TexManager.getRadiobutton(inputCell.checked));

	}

	/**
	 * Convert the item cell
	 *
	 * @param interviewDocument
	 *            the current interview
	 * @param cell
	 *            the item cell
	 * @return a cell representation of this item cell
	 */
	private String getItemText(InterviewDocument interviewDocument, GridCell cell) {
		GridItemTextCell itemTextCell = (GridItemTextCell) cell;

		String result = TexManager.convert(itemTextCell.getText());

		// Value labels stay plain, with the open answer appended when an open variable is named;
		// empty open text prints "-". Other items are wrapped in \qtextlabel.
		if (itemTextCell.isValueLabel()) {

			String idVarOpen = itemTextCell.getOpen();

			if (StringTools.notNullOrEmpty(idVarOpen)) {
				String openText = TexManager.convert(interviewDocument.getVariable(idVarOpen).getText());
				result = result.concat(
						" \\qopenlabel{" + (openText.isEmpty() ? "-" : openText) + "}");
				return result;
			}

			return result;
		} else {
			return String.format("\\qtextlabel{%s}", result);
		}
	}

	/**
	 * Convert the label cell
	 * 
	 * @param cell
	 *            the label cell
	 * @return a cell representation of this label cell
	 */
	private String getLabelText(GridCell cell) {
		GridLabelTextCell labelTextCell = (GridLabelTextCell) cell;

		String result = TexManager.convert(labelTextCell.getText());

		if (labelTextCell.isValueLabel()) {
			return result;
		} else {
			return String.format("\\qtextlabel{%s}", result);
		}
	}

	/**
	 * Begin or end a table
	 * 
	 * @param isOpening
	 *            if the table opens or closes
	 * @param maxX
	 *            the number of value columns of the table
	 * @return the LaTeX lines opening or closing the table
	 */
	private List<String> getTableTag(boolean isOpening, int maxX) {
		List<String> result = new LinkedList<>();
		if (isOpening) {
			result.add("\\begin{small}");
			result.add("\\arrayrulecolor{colBorder}");
			// One label column of 0.4 linewidth plus maxX Y columns, maxX+1 in all, matching x
			// from 0 to maxX.
			result.add(String.format("\\begin{tabularx}{\\linewidth}{|R{0.4\\linewidth}*{%d}{|Y}|}", maxX));
			result.add("\\hline");
		} else {
			result.add("\\end{tabularx}");
			result.add("\\end{small}");
		}
		return result;
	}

}
