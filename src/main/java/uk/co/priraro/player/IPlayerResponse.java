/*
 * Sends player events from the side that holds an IPlayerResponse to the client that implemented
 * it. A client subclasses Stub and hands that binder over. The sender then gets a Proxy or the
 * local object through asInterface and calls the event methods. Each event is a two-way
 * transaction that carries no result, and only onSongLoaded carries an argument.
 */
package uk.co.priraro.player;

/*
 * Player events MusicPlayer reports back to the clients that set themselves as callback.
 * Written as the Java an AIDL compiler emits for uk/co/priraro/player/IPlayerResponse.aidl.
 */
public interface IPlayerResponse extends android.os.IInterface {

	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends android.os.Binder implements uk.co.priraro.player.IPlayerResponse {
		/**
		 * This token differs from IPlayerAccess's, so a parcel written for one interface fails
		 * enforceInterface on the other.
		 */
		private static final java.lang.String DESCRIPTOR = "uk.co.priraro.player.IPlayerResponse";

		/** Construct the stub and attach it to the interface. */
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an IPlayerResponse interface, generating a proxy if needed.
		 */
		public static uk.co.priraro.player.IPlayerResponse asInterface(android.os.IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			// A callback implemented in the sender's own process is returned as-is, so event
			// methods then run directly on the caller's thread with no parceling.
			android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof uk.co.priraro.player.IPlayerResponse))) {
				return ((uk.co.priraro.player.IPlayerResponse) iin);
			}
			// A callback in another process is wrapped in a new Proxy on every call.
			return new uk.co.priraro.player.IPlayerResponse.Stub.Proxy(obj);
		}

		@Override
		public android.os.IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
				throws android.os.RemoteException {
			// None of these cases writes a result. Each checks the token, calls the handler, and
			// writes the no-exception header that the Proxy's readException expects.
			switch (code) {
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_isStarted: {
				data.enforceInterface(DESCRIPTOR);
				this.isStarted();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_isPaused: {
				data.enforceInterface(DESCRIPTOR);
				this.isPaused();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_isStopped: {
				data.enforceInterface(DESCRIPTOR);
				this.isStopped();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_isReset: {
				data.enforceInterface(DESCRIPTOR);
				this.isReset();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_isCompleted: {
				data.enforceInterface(DESCRIPTOR);
				this.isCompleted();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_nextSong: {
				data.enforceInterface(DESCRIPTOR);
				this.nextSong();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_previousSong: {
				data.enforceInterface(DESCRIPTOR);
				this.previousSong();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_onSongLoaded: {
				data.enforceInterface(DESCRIPTOR);
				// The position is the only argument in this interface and is read right after the
				// token, in the order Proxy.onSongLoaded writes it.
				int _arg0 = data.readInt();
				this.onSongLoaded(_arg0);
				reply.writeNoException();
				return true;
			}
			}
			// Unknown codes fall through to Binder.onTransact, which returns false for codes it
			// does not handle.
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Runs in the sender's process. Because every call uses flags 0, the sender blocks until
		 * the client's handler returns, and a dead client process turns the call into a
		 * RemoteException for the sender.
		 */
		private static class Proxy implements uk.co.priraro.player.IPlayerResponse {
			private android.os.IBinder mRemote;

			Proxy(android.os.IBinder remote) {
				mRemote = remote;
			}

			@Override
			public android.os.IBinder asBinder() {
				return mRemote;
			}

			public java.lang.String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public void isStarted() throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_isStarted, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void isPaused() throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_isPaused, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void isStopped() throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_isStopped, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void isReset() throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_isReset, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void isCompleted() throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_isCompleted, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void nextSong() throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_nextSong, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void previousSong() throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_previousSong, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void onSongLoaded(int position) throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// The position follows the interface token, matching the read order in
					// onTransact.
					_data.writeInt(position);
					mRemote.transact(Stub.TRANSACTION_onSongLoaded, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}

		/**
		 * These codes run from 1 to 8 and overlap numerically with IPlayerAccess's codes. The two
		 * tables never mix because each binder dispatches only through its own onTransact.
		 */
		static final int TRANSACTION_isStarted = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_isPaused = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_isStopped = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_isReset = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_isCompleted = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
		static final int TRANSACTION_nextSong = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
		static final int TRANSACTION_previousSong = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
		static final int TRANSACTION_onSongLoaded = (android.os.IBinder.FIRST_CALL_TRANSACTION + 7);
	}

	/**
	 * These methods return nothing despite the is- prefix. Each reports an event to the client
	 * rather than asking it a question.
	 */
	public void isStarted() throws android.os.RemoteException;

	public void isPaused() throws android.os.RemoteException;

	public void isStopped() throws android.os.RemoteException;

	public void isReset() throws android.os.RemoteException;

	public void isCompleted() throws android.os.RemoteException;

	public void nextSong() throws android.os.RemoteException;

	public void previousSong() throws android.os.RemoteException;

	public void onSongLoaded(int position) throws android.os.RemoteException;
}
