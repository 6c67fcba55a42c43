/**
 * A fixed set of note particles with random positions, colours and sizes.
 */
public final class ParticleSystem {

	private MainCanvas canvas;
	Note[] particles;
	int count = 50;
	private int[] palette = { 0xffffff, 0xffe311, 0xfec605, 0xff8705, 0xbf150a };

	public ParticleSystem(MainCanvas canvas) {
		this.canvas = canvas;
	}

	public final void initParticles() {
		// Rebuilding replaces any earlier array, so calling this again discards the existing
		// notes.
		particles = new Note[count];
		for(int i = 0 ; i < count ; i++) {
			particles[i] = new Note(this);
			// Each note gets a random position on screen, a random palette colour, two further
			// random values and the screen height.
			particles[i].init(canvas.nextInt( canvas.screenWidth ), canvas.nextInt( canvas.screenHeight ),
					palette[ canvas.nextInt( palette.length ) ], canvas.nextInt(3) + 2,
					canvas.nextInt(5), canvas.screenHeight);
		}

	}

}
