import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Minesweeper-style board canvas. Cells are indexed [column][row], and the column maps to x and
 * the row to y when drawing.
 */
public class OCanvas extends Canvas {
	  
	   	   
	  //reference to the midlets Display object.  Used to make this canvas the current screen.
	  private Display display;
	  
	  private int boardSize = 10;
	  private int cellWidth = 20;
	  private int cellHeight = 20;
	  private int bombCount;
	  private int flagCount;
	  
	  private int cursorLocX;
	  private int cursorLocY;
	  
	   //The state of the game.  Values are "Menu", "Playing", "Game Over" and "You Win!!!".
	  //start() sets it to "Menu".
	  private String gameState;
	  
	  //The array of cells that store the state of the grid.  This is the array that gets 
	  //drawn to the screen.  The values 0 - 8 represent a cell that has 0 - 8 bombs surrounding
	  //it.  9 means the cell is a bomb.  10 means the cell is flagged.  -1 means the cell is hidden.
	  private int [][] visibleGrid;
	  
	  /**
	   * Hidden layout: 9 is a mine and 0-8 is the number of adjacent mines. It is filled by
	   * placeMines.
	   */
	  private int [][] mineGrid;
	  
	  private int gridWidth, gridHeight;
	  private int gridX, gridY;
	  
	  /* Asset Resources */
	  private Image imgLogo;
	  private Image imgHidden;
	  private Image imgFlag;
	  /**
	   * Indexed by the visibleGrid value 0-9, so a revealed mine (9) draws imgShown[9].
	   */
	  private Image[] imgShown;
	  
	  public OCanvas (Display display) {
	    this.display = display;
	    
	    try {
	    	imgLogo = Image.createImage("/images/logo.png");
	    	imgHidden = Image.createImage("/images/floor.png");
	    	imgFlag = Image.createImage("/images/floorFlag.png");
	    	imgShown = new Image[10];
	    	imgShown[0] = Image.createImage("/images/floor0.png");
	    	imgShown[1] = Image.createImage("/images/floor1.png");
	    	imgShown[2] = Image.createImage("/images/floor2.png");
	    	imgShown[3] = Image.createImage("/images/floor3.png");
	    	imgShown[4] = Image.createImage("/images/floor4.png");
	    	imgShown[5] = Image.createImage("/images/floor5.png");
	    	imgShown[6] = Image.createImage("/images/floor6.png");
	    	imgShown[7] = Image.createImage("/images/floor7.png");
	    	imgShown[8] = Image.createImage("/images/floor8.png");
	    	imgShown[9] = Image.createImage("/images/floor9.png");
	    }
	    catch (IOException e) {
	    	System.err.println("Failed Loading Images!");
	    }
	  }
	  
	  public void pause() {
		  
	  }
	    
	  public void start() {
		  // flagCount starts at bombCount and drops as flags are placed. Flags are not limited, so
		  // it can go below zero.
		  bombCount = 10;
		  flagCount = bombCount;
		  cursorLocX = 0;
		  cursorLocY = 0;
		  gridWidth = boardSize * cellWidth;
		  gridHeight = boardSize * cellHeight;
		  
		  // Centres the 200x200 grid. On a 240-pixel-wide screen, gridX = 120 - 100 = 20. A screen
		  // narrower than 200 gives a negative offset.
		  gridX = this.getWidth() / 2 - gridWidth / 2; 
		  gridY = this.getHeight() / 2 - gridHeight / 2;
		  
		  // Both grids are rebuilt on each start, so Restart always gets a new mine layout.
		  hideAllCells();
		  placeMines();
		  
		  gameState = "Menu";
		  // Shown only once the board is set, so the first paint never finds it empty.
		  display.setCurrent(this);
		  repaint();
	  }
	  
	  /* This is the method where all drawing to the screen happens in. */
	  public void paint (Graphics g) {
		  
		  // gameState is only ever assigned string literals, which is what makes == comparison
		  // work here. Assigning a built string would fail every state check.
		  if (gameState == "Menu") {
			  g.setColor(0xFFFFFF);
			  g.fillRect(0, 0, this.getWidth(), this.getHeight());
			  g.setColor(0x000000);
			  g.drawString("Free Beta Test Version", this.getWidth() / 2, 0, Graphics.TOP | Graphics.HCENTER);
			  g.drawString("CLDC-1.0/MIDP-2.0", this.getWidth() / 2, 15, Graphics.TOP | Graphics.HCENTER);
			  g.drawString("WWW.GAMESTUDIO.EXAMPLE", this.getWidth() / 2, 30, Graphics.TOP | Graphics.HCENTER);
			  
			  g.drawImage(imgLogo, this.getWidth() / 2, this.getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
			  
			  g.setColor(0xFF0000);
			  g.drawString("Press Fire Key To Start", this.getWidth() / 2, this.getHeight() / 2 + 40, Graphics.TOP | Graphics.HCENTER);
			  
			  g.setColor(0x000000);
			  g.drawString("Developed By", this.getWidth() / 2, this.getHeight() - 15, Graphics.BOTTOM | Graphics.HCENTER);
			  g.drawString("Alex Morgan", this.getWidth() / 2, this.getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
		  }
		  else {
			  // Clear the Screen
			  g.setColor(0x000000);
			  g.fillRect(0, 0, this.getWidth(), this.getHeight());
			  
			  drawBoard(g);
			    
			  drawCursor(g, cursorLocX, cursorLocY);
			    
			  g.setColor(0xFFFFFF);
			    
			  g.drawString("BombScare", this.getWidth() / 2, gridY - 20, Graphics.TOP | Graphics.HCENTER);
			    
			  g.setColor(0xFFFFFF);
			    
			  if (gameState == "Playing") {
				   g.drawString("Bombs: " + Integer.toString(bombCount), gridX, gridY + gridHeight, Graphics.TOP | Graphics.LEFT);
				   g.drawString("Flags: " + Integer.toString(flagCount) + "/" + Integer.toString(bombCount), gridX + gridWidth, gridY + gridHeight, Graphics.TOP | Graphics.RIGHT);
			  }
			  else {
				  // The Game Over and win messages reuse the state string as their label.
				  g.drawString(gameState, gridX, gridY + gridHeight, Graphics.TOP | Graphics.LEFT);
			  } 
		  }	    
	  }
	    
	  /* Reveal all mine locations on the game grid.  Used when a mine is exploded. */
	  private void revealMines() {
	    for (int i = 0; i < boardSize; i++) {
	      for (int j = 0; j < boardSize; j++) {
	        if (mineGrid[i][j] == 9) {
	          visibleGrid[i][j] = 9;
	        }
	      }
	    }
	  }
	    
	  /* Resets the game grid so that every cell is hidden.  Used when a game is started.*/
	  private void hideAllCells() {
	    visibleGrid = new int [boardSize][boardSize];
	    for (int i = 0; i < boardSize; i++) {
	      for (int j = 0; j < boardSize; j++) {
	        visibleGrid[i][j] = -1;
	      }
	    }    
	  }
	    
	  /* Places the mines at random and stores the adjacent mine count of every other cell.*/
	  private void placeMines() {
	    mineGrid = new int[boardSize][boardSize];
	    int mineCount = 0;
	    Random rand = new Random();
	    
	    while (mineCount < bombCount) {
	    	// A pick that lands on an existing mine is retried, so the loop ends with exactly
	    	// bombCount distinct mines. bombCount must not exceed boardSize * boardSize, or the
	    	// loop never ends.
	    	int col = Math.abs(rand.nextInt()) % boardSize;
		    int row = Math.abs(rand.nextInt()) % boardSize;
	      if (mineGrid[col][row] != 9) {
	    	mineGrid[col][row] = 9;
	        mineCount++;
	      }
	    }
	    
	    // Counts are computed only after every mine is placed, so each count sees the final
	    // layout.
	    for (int i = 0; i < boardSize; i++) {
	      for (int j = 0; j < boardSize; j++) {
	        if (mineGrid[i][j] != 9)
	          mineGrid[i][j] = countAdjacentMines(i, j);
	      }
	    }     
	  }
	    
	  /* Counts the number of adjacent cells to the cell at the specified column and
	  row that contain mines. */
	  private int countAdjacentMines(int col, int row) {
	    int mineCount = 0;
	    
	    // Edge checks skip neighbours that are off the board. A corner cell has 3 neighbours, an
	    // edge cell 5 and an inner cell 8.
	    if (row > 0) {
	      if (col > 0)
	        if (mineGrid[col - 1][row - 1] == 9)
	          mineCount++;
	      
	      if (mineGrid[col][row - 1] == 9)
	        mineCount++;
	      
	      if (col < boardSize - 1)
	        if (mineGrid[col + 1][row - 1] == 9)
	          mineCount++;
	    }
	    
	    if (col > 0)
	      if (mineGrid[col - 1][row] == 9)
	        mineCount++;
	    
	    if (col < boardSize - 1)
	      if (mineGrid[col + 1][row] == 9)
	        mineCount++;
	    
	    if (row < boardSize - 1) {
	      if (col > 0)
	        if (mineGrid[col - 1][row + 1] == 9)
	          mineCount++;
	      
	      if (mineGrid[col][row + 1] == 9)
	        mineCount++;
	      
	      if (col < boardSize - 1)
	        if (mineGrid[col + 1][row + 1] == 9)
	          mineCount++;
	    }
	    
	    return mineCount;
	  }
	    
	  /* Draws the game grid. */
	  private void drawBoard(Graphics graphics) {
	    for (int i = 0; i < boardSize; i++) {
	      for (int j = 0; j < boardSize; j++) {
	        switch (visibleGrid[i][j]) {
	        case -1: graphics.drawImage(imgHidden, gridX + cellWidth * i, gridY + cellHeight * j, Graphics.TOP | Graphics.LEFT);
	        break;
	        case 9: 
	        case 8: 
	        case 7: 
	        case 6: 
	        case 5: 
	        case 4: 
	        case 3: 
	        case 2: 
	        case 1:
	        case 0:
	          graphics.drawImage(imgShown[visibleGrid[i][j]], gridX + cellWidth * i, gridY + cellHeight * j, Graphics.TOP | Graphics.LEFT);
	        break;
	        case 10:
	          graphics.drawImage(imgFlag, gridX + cellWidth * i, gridY + cellHeight * j, Graphics.TOP | Graphics.LEFT);
	        };       
	      }
	    }       
	  }
	    
	  /*Draws a cursor around a cell at the specified column and row in the game grid. */
	  private void drawCursor(Graphics g, int col, int row) {
	    g.setColor(0xFF0000);
	    g.drawRect(gridX + cellWidth * col, gridY + cellHeight * row, cellWidth, cellHeight);
	  } 
	    
	  /* Reveals the cells around an opened empty cell, spreading through connected empty cells. */
	  private void floodReveal(int col, int row) {
	    // The cell is set before recursing, so a neighbour that recurses back finds 0 and returns.
	    // This stops endless revisiting. Flagged cells stay shut and also stop the spread.
	    if (visibleGrid[col][row] == 0 || visibleGrid[col][row] == 10)
	      return;
	    
	    visibleGrid[col][row] = mineGrid[col][row];
	    
	    // Every neighbour of a 0 cell is mine-free, so the non-zero neighbours revealed directly
	    // are always counts, never mines.
	    if (row > 0) {
	      if (col > 0) {
	        if (mineGrid[col - 1][row - 1] == 0)
	          floodReveal(col - 1, row - 1);
	        else if (visibleGrid[col - 1][row - 1] != 10)
	          visibleGrid[col - 1][row - 1] = mineGrid[col - 1][row - 1];
	      }
	      
	      if (mineGrid[col][row  - 1] == 0)
	        floodReveal(col, row - 1);
	      else if (visibleGrid[col][row - 1] != 10)
	        visibleGrid[col][row - 1] = mineGrid[col][row - 1];
	      
	      if (col < boardSize - 1)
	        if (mineGrid[col + 1][row - 1] == 0)
	          floodReveal(col + 1, row - 1);
	        else if (visibleGrid[col + 1][row - 1] != 10)
	          visibleGrid[col + 1][row - 1] = mineGrid[col + 1][row - 1];
	    }
	    
	    if (col > 0)
	      if (mineGrid[col - 1][row] == 0)
	        floodReveal(col - 1, row);
	      else if (visibleGrid[col - 1][row] != 10)
	        visibleGrid[col - 1][row] = mineGrid[col - 1][row];
	    
	    if (col < boardSize - 1)
	      if (mineGrid[col + 1][row] == 0)
	        floodReveal(col + 1, row);
	      else if (visibleGrid[col + 1][row] != 10)
	        visibleGrid[col + 1][row] = mineGrid[col + 1][row];
	    
	    if (row < boardSize - 1) {
	      if (col > 0)
	        if (mineGrid[col - 1][row + 1] == 0)
	          floodReveal(col - 1, row + 1);
	        else if (visibleGrid[col - 1][row + 1] != 10)
	          visibleGrid[col - 1][row + 1] = mineGrid[col - 1][row + 1];
	      
	      if (mineGrid[col][row + 1] == 0)
	        floodReveal(col, row + 1);
	      else if (visibleGrid[col][row + 1] != 10)
	        visibleGrid[col][row + 1] = mineGrid[col][row + 1];
	      
	      if (col < boardSize - 1)
	        if (mineGrid[col + 1][row + 1] == 0)
	          floodReveal(col + 1, row + 1);
	        else if (visibleGrid[col + 1][row + 1] != 10)
	          visibleGrid[col + 1][row + 1] = mineGrid[col + 1][row + 1];
	    }
	  }
	    
	  /* Opens the cell under the cursor unless it is flagged.  Opening a mine reveals all
	  the mines and puts the game into a game over state; revealing every safe cell wins. */
	  private void openCell() {
		  
		  if (visibleGrid[cursorLocX][cursorLocY] != 10) {
			      // On a 0 cell that is already open, floodReveal returns at once and only the
			      // assignment below takes effect.
			      if (mineGrid[cursorLocX][cursorLocY] == 0) {
			        floodReveal(cursorLocX, cursorLocY);
			      }
			      
			      if (mineGrid[cursorLocX][cursorLocY] == 9) {
			        revealMines();
			        gameState = "Game Over";
			      }
			      
			      visibleGrid[cursorLocX][cursorLocY] = mineGrid[cursorLocX][cursorLocY];
			      
			      if (isWon()) gameState = "You Win!!!";
		  }
	  }
	    
	  /* Returns true when every cell that does not contain a mine has been revealed. */
	  private boolean isWon() {
	    for (int i = 0; i < boardSize; i++) {
	      for (int j = 0; j < boardSize; j++) {
	        // Mine cells are skipped, so flags on mines do not matter. A flagged safe cell (10)
	        // never matches its count and blocks the win.
	        if (mineGrid[i][j] != 9 && mineGrid[i][j] != visibleGrid[i][j])
	          return false;
	      }
	    }
	    return true;
	  }
	    
	  /* Flags or unflags the hidden cell under the cursor. */
	  private void toggleFlag() {
	    // Only hidden and flagged cells change. Revealed cells ignore GAME_A.
	    switch (visibleGrid[cursorLocX][cursorLocY]) {
	      case -1:
	        visibleGrid[cursorLocX][cursorLocY] = 10;
	        flagCount--;
	        break;
	      case 10:
	        visibleGrid[cursorLocX][cursorLocY] = -1;
	        flagCount++;
	        break;
	    }
	  }
	    
	  /* Called when a key is pressed. The directional game actions move the cursor,
	  FIRE opens a cell and GAME_A flags it.  FIRE on the menu starts the game. */
	  public void keyPressed(int keyCode) {
		  int gameAction = this.getGameAction(keyCode);
		  
		  // Board input is handled only while Playing. After Game Over or a win, keys do nothing
		  // until Restart.
		  if (gameState == "Playing") {
			  switch(gameAction) {
			  case Canvas.LEFT:
			  	cursorLocX -= 1;
			  	// The cursor wraps around at every edge.
			  	if (cursorLocX < 0) cursorLocX = boardSize - 1;
			  	break;
			  	
			  case Canvas.UP:
			  	cursorLocY -= 1;
			  	if (cursorLocY < 0) cursorLocY = boardSize - 1;
			  	break;
			  	
			  case Canvas.RIGHT:
			  	cursorLocX += 1;
			  	if (cursorLocX > boardSize - 1) cursorLocX = 0;
			  	break;
			  	
			  case Canvas.DOWN:
			  	cursorLocY += 1;
			  	if (cursorLocY > boardSize - 1) cursorLocY = 0;
			  	break;
			  	
			  case Canvas.FIRE:
			  	openCell();
			  	break;
			  	
			  case Canvas.GAME_A:
			  	toggleFlag();
			  	break;
			  }
			  this.repaint();
		  }
		  // Checked after the Playing branch so that the FIRE press that leaves the menu does not
		  // also open a cell.
		  if ( ( gameState == "Menu") && ( gameAction == Canvas.FIRE ) ) {
			  gameState = "Playing";
			  this.repaint();
		  }
	  }
}
