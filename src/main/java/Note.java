/**
 * One falling star of a ParticleSystem: it pulses between its minimum and
 * maximum width while it falls at its own speed.
 */
public final class Note {

	int x;
	int y;
	int width;
	int height;
	int color;
	int maxY;
	int tick;
	boolean shrinking;
	int sizeStep;
	int minWidth;
	int maxWidth;
	int centerX;
	int speedY;
	boolean finished;

	public Note(ParticleSystem system) {
	}

	public final void init(int x, int y, int color, int size, int speed, int maxY) {
		this.centerX = x;
		this.y = y;
		this.color = color;
		this.width = size;
		this.height = size;
		this.minWidth = 1;
		this.maxWidth = size;
		this.sizeStep = 1;
		this.shrinking = true;
		this.speedY = speed;
		this.maxY = maxY;
		this.x = x - (size >> 1);
	}

}
