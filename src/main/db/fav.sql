-- fav: saved favourite trips, empty
CREATE TABLE fav (ff INTEGER, aa INTEGER, ts INTEGER, car TEXT, fft TEXT, aat TEXT, note TEXT, id TEXT);
