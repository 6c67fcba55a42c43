/**
 * A fixed set of note particles with random positions, colours and sizes.
 */
public final class ParticleSystem {

	private MainCanvas random;
	Note[] particles;
	int count = 50;
	private int[] palette = { 0xffffff, 0xffe311, 0xfec605, 0xff8705, 0xbf150a };

	public ParticleSystem(MainCanvas r) {
		this.random = r;
	}

	public final void initParticles() {
		particles = new Note[count];
		for(int i = 0 ; i < count ; i++) {
			particles[i] = new Note(this);
			particles[i].init(random.nextInt( random.screenWidth ), random.nextInt( random.screenHeight ),
					palette[ random.nextInt( palette.length ) ], random.nextInt(3) + 2,
					random.nextInt(5), random.screenHeight);
		}

	}

}
