package ru.obbevan.geoplaner.net.entity;

/**
 * Body of a photo upload; photo holds PNG bytes.
 */
public class PhotoRequest {

	private byte[] photo;

	public byte[] getPhoto() {
		return photo;
	}
	public void setPhoto(byte[] photo) {
		// Keeps the array itself, so later changes to it alter the request.
		this.photo = photo;
	}
}
